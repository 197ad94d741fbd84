// Does Nuxeo's part: creates the policy, checks documents and filters a query.
package com.galbedex.docpal.stubs;

import com.galbedex.docpal.securitypolicy.SecurityKeywordPolicy;

import java.util.Collections;

import org.nuxeo.ecm.core.api.NuxeoPrincipal;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.model.Document;
import org.nuxeo.ecm.core.query.sql.model.Predicates;
import org.nuxeo.ecm.core.query.sql.model.SQLQuery;
import org.nuxeo.ecm.core.query.sql.model.WhereClause;
import org.nuxeo.ecm.core.security.SecurityPolicy;

public class PolicyExample {
    public static void main(String[] args) {
        SecurityPolicy policy = new SecurityKeywordPolicy();
        NuxeoPrincipal principal = new NuxeoPrincipal(args[0], new DocumentModel(Collections.singletonMap("clearanceLevel", args[1])));
        for (int i = 2; i < args.length; i++) {
            Document doc = new Document(args[i].equals("-") ? Collections.emptyMap() : Collections.singletonMap("sec:clearanceLevel", args[i]));
            System.out.println(args[i] + ": " + policy.checkPermission(doc, null, principal, "Read", new String[] {"Read"}, new String[0]));
        }
        SQLQuery query = new SQLQuery("*", "Document", new WhereClause(Predicates.eq("ecm:primaryType", "File")), null, null, null, 0, 0);
        System.out.println(policy.getQueryTransformer("default").transform(principal, query));
    }
}
