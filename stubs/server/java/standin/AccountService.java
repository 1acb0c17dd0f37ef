package standin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Part of the server stand-in (see StandInServer): stands in for the account server that
 * PostModelimpl posts to (RequestThread / SecureHttpClient). Body {"command":..,"data":{appId,
 * secretKey, udid, companyId, loginid, passwd, type, ...}}; the reply carries "errCode"
 * ("0X01000000" on success), "errMsg" and the fields the call's bean reads. Key questions
 * (getInfo, delKey, signinfo) are answered from the business server's state.
 */
final class AccountService {
    static final String OK = "0X01000000";
    static final String BAD_REQUEST = "0X01000010";
    static final String UNKNOWN_COMMAND = "0X01000011";
    static final String UNKNOWN_USER = "0X01000020";
    static final String WRONG_PASSWORD = "0X01000021";
    static final String USER_EXISTS = "0X01000022";
    static final String NO_KEY = "0X01000023";
    static final String NO_CERT = "0X01000030";

    private final BusinessService business;
    private final Map<String, JsonObject> accounts = new HashMap<>();
    private final Map<String, JsonArray> certs = new HashMap<>();

    AccountService(BusinessService business) {
        this.business = business;
    }

    /** Answers one request body with one reply body. */
    synchronized String handle(String body) {
        JsonObject reply;
        try {
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            reply = dispatch(field(request, "command"), request.getAsJsonObject("data"));
            reply.addProperty("errCode", OK);
            reply.addProperty("errMsg", "success");
        } catch (Failure f) {
            reply = error(f.code, f.getMessage());
        } catch (RuntimeException e) {
            reply = error(BAD_REQUEST, "malformed request: " + e);
        }
        return reply.toString();
    }

    private JsonObject dispatch(String command, JsonObject d) {
        String companyId = field(d, "companyId");
        String loginId = field(d, "loginid");
        String user = companyId + "/" + loginId;
        JsonObject reply = new JsonObject();
        switch (command) {
            case "register": {
                field(d, "passwd");
                if (accounts.containsKey(user)) {
                    throw new Failure(USER_EXISTS, "user already registered");
                }
                JsonObject account = d.deepCopy();
                account.remove("secretKey");
                accounts.put(user, account);
                return reply;
            }
            case "login": {
                JsonObject account = accounts.get(user);
                if (account == null) {
                    throw new Failure(UNKNOWN_USER, "unknown user");
                }
                if (!field(d, "passwd").equals(BusinessService.str(account, "passwd"))) {
                    throw new Failure(WRONG_PASSWORD, "wrong password");
                }
                return reply;
            }
            case "verifyUser":
                if (accounts.containsKey(user)) {
                    throw new Failure(USER_EXISTS, "user already registered");
                }
                return reply;
            case "getInfo": {
                String publicKey = business.publicKey(companyId, loginId, field(d, "type"));
                if (publicKey == null) {
                    throw new Failure(NO_KEY, "no key for this user and type");
                }
                JsonObject account = accounts.getOrDefault(user, new JsonObject());
                JsonObject info = new JsonObject();
                for (String name : new String[]{"comname", "email", "phone"}) {
                    info.addProperty(name, BusinessService.str(account, name));
                }
                info.addProperty("publicKey", publicKey);
                reply.add("info", info);
                return reply;
            }
            case "updateCert": {
                JsonObject record = new JsonObject();
                for (String name : new String[]{"type", "operType", "signCert", "encCert", "encPrivate"}) {
                    record.addProperty(name, BusinessService.str(d, name));
                }
                record.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                certs.computeIfAbsent(user + "/" + field(d, "type"), k -> new JsonArray()).add(record);
                return reply;
            }
            case "getCert": {
                JsonArray list = recorded(user + "/" + field(d, "type"));
                for (Map.Entry<String, JsonElement> e : list.get(list.size() - 1).getAsJsonObject().entrySet()) {
                    reply.add(e.getKey(), e.getValue().deepCopy());
                }
                return reply;
            }
            case "certinfo":
                reply.add("certs", recorded(user + "/" + field(d, "type")).deepCopy());
                return reply;
            case "signinfo":
                reply.add("signs", business.signs(companyId, loginId));
                return reply;
            case "delKey":
                if (!business.removeKey(companyId, loginId, field(d, "type"))) {
                    throw new Failure(NO_KEY, "no key for this user and type");
                }
                return reply;
            default:
                throw new Failure(UNKNOWN_COMMAND, "unknown command " + command);
        }
    }

    private JsonArray recorded(String userAndType) {
        JsonArray list = certs.get(userAndType);
        if (list == null) {
            throw new Failure(NO_CERT, "no certificate recorded for this user and type");
        }
        return list;
    }

    private static String field(JsonObject d, String name) {
        if (d == null) {
            throw new Failure(BAD_REQUEST, "data is missing");
        }
        String value = BusinessService.str(d, name);
        if (value == null || value.isEmpty()) {
            throw new Failure(BAD_REQUEST, name + " is missing");
        }
        return value;
    }

    private static JsonObject error(String code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("errCode", code);
        reply.addProperty("errMsg", message);
        return reply;
    }
}
