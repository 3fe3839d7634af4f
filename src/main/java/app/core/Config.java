package app.core;

/**
 * Settings of the framework, held in {@link AppManager#config}.
 */
public class Config {
}
