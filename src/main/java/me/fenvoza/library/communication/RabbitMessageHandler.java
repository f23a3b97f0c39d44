package me.fenvoza.library.communication;

/**
 * Handler of RabbitMQ messages for MessageAPI. Only its type is used in the tree (an unset field
 * of MessageAPI).
 */
public class RabbitMessageHandler {
}
