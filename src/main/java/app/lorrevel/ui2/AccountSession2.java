package app.lorrevel.ui2;

import java.util.LinkedHashMap;

public final class AccountSession2 {
    public final ParentAccountManager manager;
    public final ControlManager control;
    public final LinkedHashMap hub;
    public long lastSyncMillis = -10000;

    /**
     * Both managers are required; a null for either one fails here, before any field is set.
     */
    public AccountSession2(ParentAccountManager parentAccountManager, ControlManager controlManager) {
        q1.h.e(parentAccountManager, "account");
        q1.h.e(controlManager, "control");
        this.manager = parentAccountManager;
        this.control = controlManager;
        this.hub = new LinkedHashMap();
    }

    /**
     * One step of an account flow started from the editor page. "start" opens a flow for the
     * purpose (login, enable, recover, recover-management) on the family server and returns its id
     * and web address; "claim" asks whether the parent finished it there. A flow belongs to the
     * PIN revision it was started under.
     */
    public final synchronized org.json.JSONObject operate(org.json.JSONObject request, long revision)
            throws org.json.JSONException {
        String op = request.optString("op", "start");
        if (op.equals("start")) {
            ManagementAction action = null;
            for (ManagementAction candidate : ManagementAction.values()) {
                if (candidate.wireName.equals(request.optString("purpose"))) action = candidate;
            }
            if (action == null) throw new IllegalArgumentException("账号操作无效");
            AccountFlow flow = manager.startFlow(action, false);
            if (flow.pinRevision != revision) throw new IllegalAppStateException("家长密码已变更，请重新发起操作");
            hub.put(flow.id, flow);
            return new org.json.JSONObject().put("flow", flow.id).put("url", flow.url);
        }
        if (!op.equals("claim")) throw new IllegalArgumentException("账号操作无效");
        AccountFlow flow = (AccountFlow) hub.get(request.optString("flow"));
        if (flow == null) throw new IllegalArgumentException("账号操作已失效，请重新发起");
        AccountIdentity identity = manager.claimFlow(flow, null);
        if (identity == null) return new org.json.JSONObject().put("state", "waiting");
        hub.remove(flow.id);
        return new org.json.JSONObject().put("state", "done").put("phone", identity.phone);
    }
}
