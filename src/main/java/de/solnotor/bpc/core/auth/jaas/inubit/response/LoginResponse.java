/*
 * Holds the parsed inubit login and session-check answer. Jackson fills the top-level fields and
 * the nested Data through the setters, and skips unknown properties at both levels. The Data
 * object and its lists start out non-null, so a reader gets empty lists rather than null when the
 * JSON leaves them out.
 */
package de.solnotor.bpc.core.auth.jaas.inubit.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON answer of the inubit server to a login (action=login) and to a session check
 * (action=getSession): the user, the remote session id and the user's roles, organisations and
 * rights.
 *
 * <pre>
 * { "userName": "jdoe", "sessionId": "abc123",
 *   "data": { "roles": ["bpcadmin"], "organisations": ["acme"], "rights": ["someRight"] } }
 * </pre>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginResponse {

    private String userName;

    /**
     * The inubit session id as sent. It stays null when the answer carries none.
     */
    private String sessionId;

    /**
     * Pre-filled so that getData() returns an empty Data rather than null when the answer has no
     * "data" object. setData replaces it with whatever it is given.
     */
    private Data data = new Data();

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * The names of the user's roles, organisations and rights; a list missing from the JSON is
     * empty.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Data {

        /**
         * Each list starts empty and is replaced as a whole by its setter, not merged.
         */
        private List<String> roles = new ArrayList<>();

        private List<String> organisations = new ArrayList<>();

        private List<String> rights = new ArrayList<>();

        public List<String> getRoles() {
            return roles;
        }

        public void setRoles(List<String> roles) {
            this.roles = roles;
        }

        public List<String> getOrganisations() {
            return organisations;
        }

        public void setOrganisations(List<String> organisations) {
            this.organisations = organisations;
        }

        public List<String> getRights() {
            return rights;
        }

        public void setRights(List<String> rights) {
            this.rights = rights;
        }
    }

}
