/*
 * Tests the clearance policy against a local workflow stub server. The server is started once on a
 * free port before any test, and its URL is put in the workflow.server.url system property. Each
 * check builds a principal whose model carries a clearanceLevel and a document carrying
 * sec:clearanceLevel, then expects DENY or UNKNOWN from the policy. Other tests render the
 * transformed query as NXQL text. All tests share the one static server, so the test that stops it
 * must start it again on the same port to keep the stored URL valid.
 */
package com.galbedex.docpal.securitypolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galbedex.docpal.stubs.WorkflowServer;
import com.sun.net.httpserver.HttpServer;

import java.util.Collections;
import java.util.stream.IntStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.NuxeoPrincipal;
import org.nuxeo.ecm.core.api.security.Access;
import org.nuxeo.ecm.core.model.Document;
import org.nuxeo.ecm.core.query.sql.model.Predicates;
import org.nuxeo.ecm.core.query.sql.model.SQLQuery;
import org.nuxeo.ecm.core.query.sql.model.WhereClause;

public class SecurityKeywordPolicyTest {
    /**
     * Shared by all tests; the server-down test replaces it with a fresh server on the same port.
     */
    private static HttpServer server;

    /**
     * One policy instance serves every call, including the parallel ones in the concurrency test.
     */
    private final SecurityKeywordPolicy policy = new SecurityKeywordPolicy();
    private final SQLQuery query = new SQLQuery("*", "Document", new WhereClause(Predicates.eq("ecm:primaryType", "File")), null, null, null, 0, 0);

    @BeforeClass
    public static void startWorkflowServer() throws Exception {
        // Port 0 lets the system pick a free port, and the port actually bound is read back from
        // the server's address.
        SecurityKeywordPolicyTest.server = WorkflowServer.start(0);
        System.setProperty("workflow.server.url", "http://localhost:" + SecurityKeywordPolicyTest.server.getAddress().getPort());
    }

    /**
     * Asks for Read only, with no ACP and no extra principals. A null level is allowed by
     * singletonMap and comes back from the stubs' getters as null.
     */
    private Access check(String userLevel, String documentLevel) {
        NuxeoPrincipal principal = new NuxeoPrincipal("alice", new DocumentModel(Collections.singletonMap("clearanceLevel", userLevel)));
        Document doc = new Document(Collections.singletonMap("sec:clearanceLevel", documentLevel));
        return this.policy.checkPermission(doc, null, principal, "Read", new String[] {"Read"}, new String[0]);
    }

    private SQLQuery transform(String user) {
        // The principal gets a null model, so only the user name reaches the transformer;
        // "default" is passed as the repository name.
        return this.policy.getQueryTransformer("default").transform(new NuxeoPrincipal(user, null), this.query);
    }

    @Test
    public void documentAboveTheUsersLevelIsDenied() {
        // A passing check is expected to give UNKNOWN rather than GRANT. A document without a
        // level passes, while a user without a level is denied CONFIDENTIAL but not PUBLIC.
        assertEquals(Access.UNKNOWN, this.check("SECRET", "CONFIDENTIAL"));
        assertEquals(Access.DENY, this.check("SECRET", "TOPSECRET"));
        assertEquals(Access.UNKNOWN, this.check("SECRET", null));
        assertEquals(Access.DENY, this.check(null, "CONFIDENTIAL"));
        assertEquals(Access.UNKNOWN, this.check(null, "PUBLIC"));
    }

    @Test
    public void concurrentChecksKeepTheirOwnLevels() {
        // The 400 parallel checks alternate between an allowed and a denied document level. If the
        // shared policy let one thread's levels leak into another call, some results would swap
        // and fail.
        IntStream.range(0, 400).parallel().forEach(i -> assertEquals(i % 2 == 0 ? Access.UNKNOWN : Access.DENY, this.check("SECRET", i % 2 == 0 ? "CONFIDENTIAL" : "TOPSECRET")));
    }

    @Test
    public void queryIsNarrowedToTheUsersLevels() {
        String nxql = this.transform("bob").toString();
        // Unclassified documents come first, then an OR over the user's visible levels, ANDed
        // before the original predicate. The order of the levels is not fixed, so only their
        // presence is checked.
        assertTrue(nxql, nxql.startsWith("SELECT * FROM Document WHERE (((sec:clearanceLevel IS NULL OR sec:clearanceLevel = '') OR "));
        assertTrue(nxql, nxql.contains("sec:clearanceLevel = 'CONFIDENTIAL'") && nxql.contains("sec:clearanceLevel = 'PUBLIC'"));
        assertTrue(nxql, nxql.endsWith("') AND ecm:primaryType = 'File'"));
        // For the user named system, the transformer is expected to return the very same query
        // object.
        assertSame(this.query, this.transform("system"));
    }

    @Test
    public void workflowServerDownDeniesAndNarrowsToUnclassified() throws Exception {
        int port = SecurityKeywordPolicyTest.server.getAddress().getPort();
        // Stopping the shared server makes calls to the stored URL fail inside the try block.
        SecurityKeywordPolicyTest.server.stop(0);
        try {
            assertEquals(Access.DENY, this.check("SECRET", "CONFIDENTIAL"));
            assertEquals("SELECT * FROM Document WHERE (sec:clearanceLevel IS NULL OR sec:clearanceLevel = '') AND ecm:primaryType = 'File'", this.transform("bob").toString());
        } finally {
            // Restarting on the old port keeps the system property's URL valid for the tests that
            // run afterwards.
            SecurityKeywordPolicyTest.server = WorkflowServer.start(port);
        }
    }
}
