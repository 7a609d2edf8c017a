/*
 * Plain JUnit tests, without Robolectric or the server, of three static rules: joining names into
 * a sentence, a profile's display name, and mapping a product to a known category.
 */
package com.example.pantrygo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/** The sentence, name and category rules of the data classes. */
public class DataRulesTest {

    @Test
    public void joinWithAndPutsAndBeforeTheLastNameOnly() {
        // A single name gets neither a comma nor "and".
        assertEquals("Milk", RecommendedStockItem.joinWithAnd(Collections.singletonList("Milk")));
        assertEquals("Milk and Bread", RecommendedStockItem.joinWithAnd(Arrays.asList("Milk", "Bread")));
        assertEquals("Milk, Bread and Eggs", RecommendedStockItem.joinWithAnd(Arrays.asList("Milk", "Bread", "Eggs")));
    }

    @Test
    public void displayNameUsesTheGivenNamesElseTheUsername() {
        // An empty first name is treated like a missing one; with both missing, the username
        // "owner" is used.
        assertEquals("Ana Cruz", profile("Ana", "Cruz").displayName());
        assertEquals("Ana", profile("Ana", null).displayName());
        assertEquals("Cruz", profile("", "Cruz").displayName());
        assertEquals("owner", profile(null, null).displayName());
    }

    @Test
    public void categoryKeywordsAlsoMatchTheirPlural() {
        // With no category path, the product name decides; "Chips" and "Sardines" match through
        // their plural.
        assertEquals("Snacks", CategoryMapper.mapToKnownCategory(null, "Potato Chips"));
        assertEquals("Canned Goods", CategoryMapper.mapToKnownCategory(null, "Spanish Sardines"));
        // Here the category path carries "Candy", which wins over the product name.
        assertEquals("Candy", CategoryMapper.mapToKnownCategory(
                "Food, Beverages & Tobacco > Food Items > Candy & Chocolate", "Strawberry Gummies"));
    }

    /**
     * Everything but the two names is fixed, including the username "owner" that displayName falls
     * back to.
     */
    private static UserProfile profile(String firstName, String lastName) {
        return new UserProfile("1", "Corner Store", "owner@shop.test", "owner", firstName, lastName,
                "Admin", null, null, null);
    }
}
