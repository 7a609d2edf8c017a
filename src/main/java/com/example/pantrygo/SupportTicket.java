package com.example.pantrygo;

/**
 * A help request or feedback the user sent; category and admin reply may be null.
 */
public class SupportTicket {
    public final String ticketType;
    public final String category;
    public final String subject;
    public final String message;
    public final String status;
    public final String adminReply;
    public final String createdAt;

    public SupportTicket(String ticketType, String category, String subject, String message,
                         String status, String adminReply, String createdAt) {
        this.ticketType = ticketType;
        this.category   = category;
        this.subject    = subject;
        this.message    = message;
        this.status     = status;
        this.adminReply = adminReply;
        this.createdAt  = createdAt;
    }
}
