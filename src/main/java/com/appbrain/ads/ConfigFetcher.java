/*
 * Lazily created singleton fetcher that sends config ("conf") and stats ("stat") requests through
 * BaseFetcher and parses the returned bytes into a ServerResponse, returning null when no bytes
 * come back. Requests are built by the request factory, which also attaches client info to
 * follow-up requests.
 */
package com.appbrain.ads;

public final class ConfigFetcher extends fetch.BaseFetcher {
  private static ConfigFetcher instance;

  /**
   * Synchronized so concurrent first calls create only one instance.
   */
  public synchronized static ConfigFetcher getInstance() {
    if (instance == null) {
      instance = new ConfigFetcher();
    }
    return instance;
  }

  private ConfigFetcher() {
    super(ServerUrls.DEFAULT);
  }

  @Override
  protected transport.Request.Builder createRequest(message.RequestType requestType, String path) {
    return requestFactory.create(requestType, path);
  }

  /**
   * Sets response info carrying the client info on new requests of the two types this fetcher
   * sends; builders of any other type are left unchanged.
   */
  private final RequestFactory requestFactory = new RequestFactory() {
    @Override
    public void onResponse(message.BinaryValue.Builder newRequest, model.ClientInfo clientInfo) {
      if (newRequest instanceof remote.ConfRequest.Builder) {
        ((remote.ConfRequest.Builder) newRequest).setResponseInfo(
            remote.ResponseInfo.newBuilder().setClientInfo(clientInfo));
      } else if (newRequest instanceof remote.StatRequest.Builder) {
        ((remote.StatRequest.Builder) newRequest).setResponseInfo(
            remote.ResponseInfo.newBuilder().setClientInfo(clientInfo));
      }
    }
  };

  public remote.ServerResponse fetchConfig(remote.ConfRequest request)
      throws message.ParseException2, net.ApiException {
    byte[] bytes = request(request, "conf");
    return bytes == null ? null : remote.ServerResponse.parseFrom(bytes);
  }

  public remote.ServerResponse fetchStats(remote.StatRequest request)
      throws message.ParseException2, net.ApiException {
    byte[] bytes = request(request, "stat");
    return bytes == null ? null : remote.ServerResponse.parseFrom(bytes);
  }
}
