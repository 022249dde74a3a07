package in.alvebex.zxsrv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import standin.AdvancedAuthStandIn;

/** Slash /changepassword and /adminpassword through the AdvancedAuth web API. */
class PasswordTest extends WithStandIns {
    @Test
    void linkedUsersChangeTheirPassword() {
        mc.type("join Steve");
        mc.link("Steve", "bob");
        mc.type("discord bob /changepassword newpassword=s3cret").await("[Discord /changepassword by bob] reply: ✅ Password changed successfully.");
        assertEquals("s3cret", AdvancedAuthStandIn.password("Steve"));
        // Only bob was linked in this test, so alice's own change has no account.
        mc.type("discord alice /changepassword newpassword=x").await("[Discord /changepassword by alice] reply (ephemeral): ❌ Your Discord account is not linked.");
    }

    @Test
    void adminsChangeAnyPassword() {
        mc.type("discord alice /adminpassword username=Alex newpassword=x1").await("[Discord /adminpassword by alice] reply: ✅ Password changed successfully.");
        assertEquals("x1", AdvancedAuthStandIn.password("Alex"));
        mc.type("discord bob /adminpassword username=Alex newpassword=x2").await("[Discord /adminpassword by bob] reply (ephemeral): ❌ You do not have permission to use this command.");
    }

    @Test
    void failuresOfTheApiAreReported() throws Exception {
        Harness.config(root, "advancedauth.api-key", "wrong");
        mc.type("zxsrv reload").type("discord alice /adminpassword username=Alex newpassword=x3").await("reply (ephemeral): ❌ Failed to change password. (401)");
        Harness.config(root, "advancedauth.api-url", "http://127.0.0.1:9/api/admin/changePassword");
        // With nothing expected to listen there, the error is a connection failure rather than a
        // status.
        mc.type("zxsrv reload").type("discord alice /adminpassword username=Alex newpassword=x4").await("reply (ephemeral): ❌ Failed to change password. Failed to connect");
        Harness.config(root, "advancedauth.api-key", "stand-in-key");
        Harness.config(root, "advancedauth.api-url", "http://127.0.0.1:8765/api/admin/changePassword");
        mc.type("zxsrv reload").await("Configuration reloaded.");
    }
}
