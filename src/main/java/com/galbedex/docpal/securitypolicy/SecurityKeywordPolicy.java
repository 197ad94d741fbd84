/*
 * Enforces document clearance levels in Nuxeo by asking an external decision service over HTTP,
 * both when a single document's permission is checked and when a repository query is rewritten.
 * Clearance strings from the document's sec:clearanceLevel and the principal's clearanceLevel are
 * mapped to integers through the service, cached in a static map, and then compared by a second
 * decision call. The nested transformer fetches the acting user's clearance, asks which document
 * clearance values are visible, and ANDs an OR-filter of those values into the query's WHERE
 * clause.
 */
package com.galbedex.docpal.securitypolicy;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.nuxeo.ecm.core.api.NuxeoPrincipal;
import org.nuxeo.ecm.core.api.security.ACP;
import org.nuxeo.ecm.core.api.security.Access;
import org.nuxeo.ecm.core.model.Document;
import org.nuxeo.ecm.core.query.sql.model.Operator;
import org.nuxeo.ecm.core.query.sql.model.Predicate;
import org.nuxeo.ecm.core.query.sql.model.Predicates;
import org.nuxeo.ecm.core.query.sql.model.Reference;
import org.nuxeo.ecm.core.query.sql.model.SQLQuery;
import org.nuxeo.ecm.core.query.sql.model.StringLiteral;
import org.nuxeo.ecm.core.query.sql.model.WhereClause;
import org.nuxeo.ecm.core.security.AbstractSecurityPolicy;
import org.nuxeo.ecm.core.security.SecurityPolicy;
import org.nuxeo.runtime.api.Framework;

public class SecurityKeywordPolicy extends AbstractSecurityPolicy implements SecurityPolicy {
    /**
     * Base URL for every decision and clearance request, read once from the framework property,
     * with a default host when it is unset.
     */
    private static final String WORKFLOW_SERVER_URL = Framework.getProperty("workflow.server.url", "http://docpal-workflow:8085");
    private static final String MULTI_RESULTS_DECISION = "/api/docpal/decision/multiple";
    private static final String SINGLE_RESULT_DECISION = "/api/docpal/decision/single";
    private static final String USER_CLEARANCE_LEVEL = "/api/nuxeo/user/clearance";
    
    private static final String SECURITY = "sec";
    /**
     * Resolves to the property path sec:clearanceLevel, used both when reading documents and in
     * query predicates.
     */
    private static final String SECURITY_CLEARANCE_LEVEL = String.format("%s:clearanceLevel", SECURITY);

    private static final SQLQuery.Transformer SECURITY_KEYWORD_TRANSFORMER = new SecurityKeywordTransformer();
    
    /**
     * Static, so it is shared by every policy instance and thread; keyed by the raw clearance
     * string, only non-null mappings are stored, and nothing shown ever removes an entry.
     */
    private final static ConcurrentHashMap<String, Integer> mappingCache = new ConcurrentHashMap<>();
    
    /**
     * Posts a JSON body to the single-result decision endpoint and parses the response body as a
     * JSON object; a new client is created and closed on each call.
     */
    private Map handleResponse(String content) throws IOException {
        HttpPost httpPost = new HttpPost(String.format("%s%s", WORKFLOW_SERVER_URL, SINGLE_RESULT_DECISION));
        httpPost.setEntity(new StringEntity(content, ContentType.APPLICATION_JSON));
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                return new ObjectMapper().readValue(EntityUtils.toString(response.getEntity()), Map.class);
            }
        }
    }
    
    /**
     * Returns the cached integer when present; otherwise asks the service and caches only a
     * non-null answer, so a level with no mapping is queried again on every call.
     */
    private Integer getClearanceMapping(String clearanceLevel) throws IOException {
        if (SecurityKeywordPolicy.mappingCache.containsKey(clearanceLevel)) {
            return SecurityKeywordPolicy.mappingCache.get(clearanceLevel);
        }

        // writeValueAsString quotes and escapes the level, so a value containing quotes still
        // yields valid JSON.
        String content = "{" +
                "\"decisionKey\":\"clearanceMapping\"," +
                "\"variables\": {" +
                "\"clearanceLevel\":" + new ObjectMapper().writeValueAsString(clearanceLevel) + 
                "}" +
            "}";
                
        Map map = this.handleResponse(content);
                
        // The result is read as a Double and truncated by intValue, so 2.0 caches and returns 2.
        Double result = (Double) map.get("result");
        
        if (result != null) {
            SecurityKeywordPolicy.mappingCache.put(clearanceLevel, result.intValue());
        }
        
        return result == null ? null : result.intValue();
    }
    
    private Boolean getAccessGranted(Integer documentClearanceLevel, Integer userClearanceLevel) throws IOException {
        // A negative document clearance grants access without asking the decision service
        if (documentClearanceLevel != null && documentClearanceLevel < 0) {
            return true;
        }

        // Both clearances are sent as JSON strings, with null sent as "", so document 3 and user
        // null produce "documentClearance":"3","userClearance":"".
        String content = "{" +
                "\"decisionKey\":\"clearanceLevel\"," +
                "\"variables\": {" +
                "\"documentClearance\":" + String.format("\"%s\",", documentClearanceLevel == null ? "" : documentClearanceLevel) + 
                "\"userClearance\":" + String.format("\"%s\"", userClearanceLevel == null ? "" : userClearanceLevel) + 
                "}" +
            "}";

        Map map = this.handleResponse(content);

        // May be null when the response has no accessGrant key; the caller treats that like a
        // grant.
        return (Boolean) map.get("accessGrant");
    }

    /**
     * Only ever restricts: an explicit false from the service or any IOException gives DENY, and
     * every other outcome gives UNKNOWN so the ACP and other policies still decide.
     */
    @Override
    public Access checkPermission(Document doc, ACP mergedAcp, NuxeoPrincipal principal, String permission, String[] resolvedPermissions, String[] additionalPrincipals) {
        String userClearanceLevel = "";
        String documentClearanceLevel = "";
        Serializable principalClearanceLevel = principal.getModel().getPropertyValue("clearanceLevel");
        
        // Any exception while reading the property, including a missing value, leaves the document
        // clearance as "", which is then mapped like any other level.
        try {
            documentClearanceLevel = doc.getValue(SecurityKeywordPolicy.SECURITY_CLEARANCE_LEVEL).toString();
        } catch (Exception e) { }

        if (principalClearanceLevel != null) {
            userClearanceLevel = principalClearanceLevel.toString();
        }
        
        try {
            // Each mapping call may hit the service, so an uncached pair costs up to three HTTP
            // requests per check.
            Integer documentClearance = this.getClearanceMapping(documentClearanceLevel);
            Integer userClearance = this.getClearanceMapping(userClearanceLevel);
            
            Boolean result = this.getAccessGranted(documentClearance, userClearance);

            if (result != null && !result) {
                return Access.DENY;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return Access.DENY;
        }

        return Access.UNKNOWN;
    }

    /**
     * Returning true makes this policy apply to every permission, not just read.
     */
    @Override
    public boolean isRestrictingPermission(String permission) {
        return true;
    }

    /**
     * Declaring the policy expressible lets searches be filtered by the transformer below rather
     * than document by document.
     */
    @Override
    public boolean isExpressibleInQuery(String repositoryName) {
        return true;
    }

    @Override
    public SQLQuery.Transformer getQueryTransformer(String repositoryName) {
        return SecurityKeywordPolicy.SECURITY_KEYWORD_TRANSFORMER;
    }

    /**
     * Holds no instance state, so one shared static instance serves all repositories.
     */
    public static class SecurityKeywordTransformer implements SQLQuery.Transformer {

        /**
         * Documents whose clearance is null or empty stay visible to every non-system user, so
         * these predicates seed the filter.
         */
        private static final Predicate NULL_CLEARANCE_LEVEL = Predicates.isnull(SecurityKeywordPolicy.SECURITY_CLEARANCE_LEVEL);
        private static final Predicate EMPTY_CLEARANCE_LEVEL = Predicates.eq(SecurityKeywordPolicy.SECURITY_CLEARANCE_LEVEL, "");
        private static final Predicate NULL_OR_EMPTY_CLEARANCE_LEVEL = Predicates.or(NULL_CLEARANCE_LEVEL, EMPTY_CLEARANCE_LEVEL);
        
        @Override
        public SQLQuery transform(NuxeoPrincipal principal, SQLQuery query) {
            String identifier = principal.getActingUser();
            
            // Blank or system acting users get the original query with no clearance filtering.
            if (StringUtils.isBlank(identifier) || identifier.equals("system")) {
                return query;
            }

            HttpGet httpGet = new HttpGet(String.format("%s%s/%s", WORKFLOW_SERVER_URL, SecurityKeywordPolicy.USER_CLEARANCE_LEVEL, identifier));
            // If either HTTP call fails, the filter stays at null-or-empty only, so just
            // unclassified documents match.
            Predicate appliedFilter = SecurityKeywordTransformer.NULL_OR_EMPTY_CLEARANCE_LEVEL;

            try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
                try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
                    String json = EntityUtils.toString(response.getEntity());
                    HttpPost httpPost = new HttpPost(String.format("%s%s", WORKFLOW_SERVER_URL, SecurityKeywordPolicy.MULTI_RESULTS_DECISION));

                    String content = "{" +
                            "\"decisionKey\":\"clearanceAvailable\"," +
                            "\"variables\": {" +
                            "\"clearanceLevel\":" + new ObjectMapper().writeValueAsString(json) + 
                            "}" +
                        "}";

                    httpPost.setEntity(new StringEntity(content, ContentType.APPLICATION_JSON));

                    try (CloseableHttpClient httpClientPost = HttpClients.createDefault()) {
                        try (CloseableHttpResponse responsePost = httpClientPost.execute(httpPost)) {
                            List list = new ObjectMapper().readValue(EntityUtils.toString(responsePost.getEntity()), List.class);
                            
                            // Each returned entry's result becomes an equality on
                            // sec:clearanceLevel; with results L1 and L2 the filter is (null OR
                            // '') OR = 'L1' OR = 'L2'.
                            for (Object map : list) {
                                @SuppressWarnings("unchecked")
                                String clearanceLevel = ((Map<String, Object>) map).get("result").toString();
                            
                                // Blank results are skipped so they add no extra equality on an
                                // empty value.
                                if (StringUtils.isNotBlank(clearanceLevel)) {
                                    appliedFilter = Predicates.or(
                                            appliedFilter,
                                            new Predicate(
                                                    new Reference(SecurityKeywordPolicy.SECURITY_CLEARANCE_LEVEL),
                                                    Operator.EQ,
                                                    new StringLiteral(clearanceLevel)
                                            )
                                    );
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            WhereClause where = query.where;
            // The clearance filter is ANDed with any existing predicate, so the user's own
            // conditions still apply.
            if (where != null && where.predicate != null) {
                appliedFilter = Predicates.and(appliedFilter, where.predicate);
            }

            // Builds a new query that copies every clause except WHERE, which is replaced by the
            // combined filter.
            return new SQLQuery(query.select, query.from, new WhereClause(appliedFilter), query.groupBy, query.having, query.orderBy, query.limit, query.offset);
        }
    }

}
