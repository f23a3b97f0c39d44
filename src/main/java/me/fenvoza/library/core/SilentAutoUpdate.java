package me.fenvoza.library.core;

/**
 * Silent automatic update. Only its type is used in the tree (Splash keeps an unused field of it).
 */
public class SilentAutoUpdate {
}
