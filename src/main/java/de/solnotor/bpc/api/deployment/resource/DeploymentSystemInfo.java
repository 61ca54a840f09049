/*
 * An immutable listing entry for a deployment system, holding its backend connection ID, display
 * name and URL.
 */
package de.solnotor.bpc.api.deployment.resource;

/**
 * A deployment system as it is listed: the ID of its backend connection (type
 * "deployment_system"), its name (setting "module_name") and its URL.
 */
public class DeploymentSystemInfo {

    private final String id;
    private final String name;
    private final String url;

    /**
     * Stores the arguments as given, in the order ID, name, URL, without checking them.
     */
    public DeploymentSystemInfo(String id, String name, String url) {
        this.id = id;
        this.name = name;
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

}
