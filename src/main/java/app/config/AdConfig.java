package app.config;

/**
 * Ad settings object held by app.holder.CallbackHolder. Nothing in the app reads a member of it.
 */
public class AdConfig {
}
