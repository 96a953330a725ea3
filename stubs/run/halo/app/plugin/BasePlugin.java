package run.halo.app.plugin;

/**
 * Stand-in for the blogging host's plug-in base class: the host calls start() after creating the
 * plug-in's components and stop() when it unloads the plug-in.
 */
public abstract class BasePlugin {

    public abstract void start();

    public abstract void stop();
}
