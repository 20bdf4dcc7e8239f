/*
 * Sets up the Eclipse UI plugin and its logging. When the plugin is constructed, it stores itself
 * in a static field and sends log4j root logging to a core.log file in the plugin's state
 * location, then applies a log4j.properties resource. The instance methods wrap messages as
 * IStatus objects through PluginUtil and write them to the platform log. The static error, warning
 * and info methods forward to the stored instance, or print to the console when no instance has
 * been constructed yet. On stop, the DesignModel singleton is closed before the bundle shuts down.
 */
package com.galberio.core.plugin;

import com.galberio.commons.ui.dialogs.PluginUtil;
import com.galberio.core.DesignModel;

import java.io.IOException;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPluginDescriptor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 */
public class CorePlugin extends AbstractUIPlugin {
	
	/**
	 * Assigned by the constructor and null before that; the static logging helpers use that null
	 * to fall back to console output.
	 */
	private static CorePlugin instance;

	/** Get instance as Plugin in order to avoid casts in client code. 
	 * @return the plugin instance
	 */
	public static Plugin getInstance() {
		return instance;
	}

	private static void initLogging(Plugin plugin, String pluginId) {
		try {
			// The state location is the directory the platform gives this plugin for its data;
			// append is false, so each start truncates core.log.
			String logFile = plugin.getStateLocation().toString() + "/core.log";
			Layout layout = new PatternLayout("%d{ABSOLUTE} %p %c{1} %m%n");
			boolean append = false;
			boolean bufferedIO = false;
			int bufferSize = 2000000;
			// With bufferedIO false, log4j writes each event through without its own buffer, so
			// bufferSize is not applied.
			Appender appender = new FileAppender(layout, logFile, append, bufferedIO, bufferSize);
			// The root level is set before configure, so the properties file read next can still
			// override the level or add appenders.
			Logger.getRoot().setLevel(Level.INFO);
			Logger.getRoot().addAppender(appender);
			// getResource resolves log4j.properties relative to the package of the plugin's
			// runtime class.
			PropertyConfigurator.configure(plugin.getClass().getResource("log4j.properties"));
		} catch (IOException e) {
			// If the log file cannot be opened, the failure is written to the platform log as an
			// ERROR and plugin construction carries on.
			IStatus status = PluginUtil.createStatus(pluginId, IStatus.ERROR,
					"Could not initialize Log4J", e);
			plugin.getLog().log(status);
		}
	}

	public CorePlugin(IPluginDescriptor descriptor) {
		super(descriptor);
		// The instance is assigned first, so that from here on the static helpers write to the
		// platform log instead of the console.
		instance = this;
		initLogging(this,getPluginId());
	}

	public void stop(BundleContext context) throws Exception {
		try {
			// super.stop sits in finally, so the bundle still stops when closing the model throws;
			// that exception still propagates afterwards.
			DesignModel.getInstance().close();
		} finally {
			super.stop(context);
		}
	}
	
	private static void checkPluginRegistry() {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		registry.getExtension("org.eclipse.core.resources.natures");
		registry.getConfigurationElementsFor("org.eclipse.core.resources.natures");
		IExtensionPoint extensionsForExtensionPoint = registry.getExtensionPoint("org.eclipse.core.resources.natures");
		IExtension[] extensions = extensionsForExtensionPoint.getExtensions();
		for (IExtension e : extensions) {
			System.out.println(e.getExtensionPointUniqueIdentifier());
			System.out.println(e.getLabel());
			System.out.println(e.getUniqueIdentifier());
			System.out.println(e.getSimpleIdentifier());
		}
	}

	/**
	 * Returns the plugin id.
	 */
	public static String getPluginId() {
		return "com.objectgeneration.core";
	}
	
	/**
	 * Logs an error.
	 */
	public void logError(String text, Throwable err) {
		log(IStatus.ERROR, text, err);
	}

	/**
	 * Logs a message with the given severity.
	 */
	public void log(int level, String text, Throwable err) {
		// Every status is tagged with the fixed id from getPluginId; a null err gives a status
		// without an exception.
		IStatus status = PluginUtil.createStatus(getPluginId(), level, text, err);
		getLog().log(status);
	}

	/**
	 * Logs a warning.
	 */
	public void logWarning(String text, Throwable err) {
		log(IStatus.WARNING, text, err);
	}

	/**
	 * Logs information.
	 */
	public void logInfo(String msg) {
		log(IStatus.INFO, msg, null);
	}
	
	/**
	 * Logs an error.
	 */
	public static void error(String msg, Throwable t) {
		// Before any instance exists, errors go to standard error, with the stack trace when one
		// is given.
		if (instance != null) {
			instance.logError(msg, t);
		} else {
			System.err.println(msg);
			if (t != null)
				t.printStackTrace();
		}
	}

	/**
	 * Logs a warning.
	 */
	public static void warning(String msg, Throwable t) {
		if (instance != null) {
			instance.logWarning(msg, t);
		} else {
			System.err.println(msg);
			if (t != null)
				t.printStackTrace();
		}
	}

	/**
	 * Logs information.
	 */
	public static void info(String msg) {
		if (instance != null) {
			instance.logInfo(msg);
		} else {
			// Unlike error and warning, the fallback for info goes to standard output.
			System.out.println(msg);
		}
	}
	
}
