package com.example.pantrygo;

import java.util.regex.Pattern;

/**
 * Maps free-form category strings and product names onto one of PantryGo's fixed
 * categories. Returns null when nothing matches, so the caller keeps its own fallback.
 *
 * Known brand names are checked first; generic category words are only used as a
 * fallback when no known brand matched.
 */
public final class CategoryMapper {

    // The fixed category names this mapper can return.
    public static final String[] CATEGORIES = {
            "Canned Goods", "Snacks", "Condiments", "Beverages", "Dairy",
            "Baking & Mixes", "Candy",
    };

    private CategoryMapper() {}

    public static String mapToKnownCategory(String rawCategory, String productName) {
        // Null inputs become empty strings; both are joined and lowercased so the keywords below
        // can be all lowercase.
        String haystack = ((rawCategory == null ? "" : rawCategory) + " "
                + (productName == null ? "" : productName)).toLowerCase();

        // 1. Known brands first -- brand recognition beats anything a category string
        //    happens to contain. Keywords are matched on word boundaries (see containsAny).
        if (containsAny(haystack, "coca-cola", "coke", "pepsi", "sprite", "royal", "mountain dew",
                "sarsi", "mirinda", "nescafe", "nescafé")) {
            // Order matters: a name containing both a brand and a generic word, e.g. "Alaska Choco
            // Drink", resolves by brand to Dairy, not Beverages.
            return "Beverages";
        }
        if (containsAny(haystack, "alaska", "bear brand", "anchor", "nestogen")) {
            return "Dairy";
        }
        if (containsAny(haystack, "magic sarap", "maggi", "knorr", "datu puti", "silver swan",
                "mama sita", "ufc")) {
            return "Condiments";
        }
        if (containsAny(haystack, "piattos", "oishi", "jack n jill", "chippy", "nova",
                "lucky me", "cracklings", "crackling", "chicharon", "chicharron", "chip",
                "chips", "crisp", "crisps")) {
            return "Snacks";
        }
        if (containsAny(haystack, "argentina", "century tuna", "555")) {
            return "Canned Goods";
        }

        // 2. Generic category words, in order -- the first matching group wins.
        //    Word-boundary matching, not raw substrings.
        if (containsAny(haystack, "beverage", "drink", "juice", "soda", "water",
                "cola", "soft drink", "carbonated", "pop", "coffee")) {
            // Word-boundary matching means "pop" does not hit "popcorn", but it does hit "pop"
            // inside "k-pop" since the hyphen is a boundary.
            return "Beverages";
        }
        if (containsAny(haystack, "dairy", "milk", "cheese", "yogurt", "yoghurt")) {
            return "Dairy";
        }
        if (containsAny(haystack, "condiment", "sauce", "ketchup", "catsup", "vinegar",
                "spread", "seasoning", "sarap")) {
            return "Condiments";
        }
        if (containsAny(haystack, "snack", "noodle", "instant", "pancit canton")) {
            return "Snacks";
        }
        if (containsAny(haystack, "candy", "candies", "lollipop", "gummy", "gummies",
                "bubble gum", "chewing gum", "toffee", "marshmallow")) {
            return "Candy";
        }
        if (containsAny(haystack, "gelatin", "gulaman", "baking powder", "baking soda",
                "flour", "cornstarch", "yeast", "cake mix", "gelatin mix")) {
            return "Baking & Mixes";
        }
        if (containsAny(haystack, "canned", "corned beef", "sardine", "sardines", "tuna",
                "luncheon meat", "spam")) {
            return "Canned Goods";
        }

        // Null, not a default, so the caller's own fallback category stays in charge.
        return null;
    }

    private static boolean containsAny(String haystack, String... words) {
        for (String w : words) {
            // Pattern.quote makes every keyword match literally. The pattern is recompiled on
            // every call.
            Pattern p = Pattern.compile("\\b" + Pattern.quote(w) + "\\b");
            // \b needs a word character next to the keyword edge, so a keyword like "555" still
            // matches "555 Sardines".
            if (p.matcher(haystack).find()) return true;
        }
        return false;
    }
}
