/*
 * Singleton RPC client on the default endpoint that sends a ConfigRequest under the name "up" and
 * parses any reply bytes into a ConfigResponse. Each outgoing request is wrapped through the
 * ExtensionApplier field, whose applyClientInfo override sets client info on ConfigRequest and
 * ReportRequest builders only.
 */
package com.appbrain.ads;

import proto.ClientInfo;
import proto.ConfigRequest;
import proto.ConfigResponse;
import proto.ReportRequest;
import rpc.RpcClient;
import rpcmessage.TransportMessage;
import transport.TransportException;
import wire.ClientRequest;
import wire.Message;
import wire.MessageParseException;

public final class ConfigClient extends RpcClient {
    private static ConfigClient instance;
    private final ExtensionApplier dispatcher = new ExtensionApplier() {
        @Override
        public final void applyClientInfo(Message.Builder builder, ClientInfo clientInfo) {
            // Builders of any other type pass through unchanged.
            if (builder instanceof ConfigRequest.Builder) {
                ((ConfigRequest.Builder) builder).setClientInfo(clientInfo);
                return;
            }
            if (builder instanceof ReportRequest.Builder) {
                ((ReportRequest.Builder) builder).setClientInfo(clientInfo);
            }
        }
    };

    ConfigClient() {
        super(Endpoints.DEFAULT);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized ConfigClient getInstance() {
        if (instance == null) {
            instance = new ConfigClient();
        }
        return instance;
    }

    @Override
    protected final TransportMessage.Builder wrapRequest(ClientRequest clientRequest, String name) {
        return this.dispatcher.createRequest(clientRequest, name);
    }

    final ConfigResponse fetchConfig(ConfigRequest configRequest) throws MessageParseException, TransportException {
        byte[] bytes = send(configRequest, "up");
        // A null reply from send becomes a null result, while unparseable bytes throw
        // MessageParseException.
        if (bytes == null) {
            return null;
        }
        return ConfigResponse.parseFrom(bytes);
    }
}
