/*
 * Declares how callers reach the target of a flow instance through the server: getConfig returns
 * the settings of the instance named by its id, and one method per HTTP verb forwards a request
 * for that id together with the target path, the target URL, the incoming URI info, the headers
 * and the user session, and returns the target's answer as a JAX-RS Response.
 */
package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.HttpProxyException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * OSGi service that proxies HTTP calls to the target of a flow instance (module "flow"): the
 * request goes to the instance's base URL plus the target path and URL, with the query of the
 * incoming request, and the target's response comes back.
 */
public interface FlowService {

    /**
     * The settings of the flow instance.
     */
    ModuleConfiguration getConfig(String flowInstanceId) throws ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException;

    /**
     * GET and DELETE take no body, so only the URI info, the headers and the session travel with
     * the path and URL.
     */
    Response doGet(String flowInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession)
            throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException;

    /**
     * POST and PUT add the raw request bytes as the body.
     */
    Response doPost(String flowInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession, byte[] body)
            throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException;

    Response doPut(String flowInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession, byte[] body)
            throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException;

    /**
     * Takes the same parameters as doGet, and all four verbs declare the same exceptions.
     */
    Response doDelete(String flowInstanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession)
            throws HttpProxyException, ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException;

}
