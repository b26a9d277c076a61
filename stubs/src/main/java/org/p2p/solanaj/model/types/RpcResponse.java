// Stand-in for the SDK's bundled solanaj (not its code): a JSON-RPC 2.0 response body.
package org.p2p.solanaj.model.types;

public class RpcResponse<T> {
    private T result;
    private Error error;

    public T getResult() {
        return result;
    }

    public Error getError() {
        return error;
    }

    public static class Error {
        private long code;
        private String message;

        public long getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
}
