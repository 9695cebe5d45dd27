/*
 * Conversion agent that forwards every call to one wrapped HTTPAgentAsync. Each public constructor
 * builds that async agent from a base URL plus an optional delay, header map, or delay with pool
 * size. close closes the async agent in turn.
 */
package com.yh.scofd.agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * HTTP 转换代理：上传、轮询、下载交给 HTTPAgentAsync（同一协议与 http-config.properties）
 */
public class HTTPAgent extends ConvertAgent {
    private final HTTPAgentAsync agent;

    public HTTPAgent(String baseURL) {
        this(new HTTPAgentAsync(baseURL));
    }

    public HTTPAgent(String baseURL, long delay) {
        this(new HTTPAgentAsync(baseURL, delay));
    }

    public HTTPAgent(String baseURL, Map<String, String> headers) {
        this(new HTTPAgentAsync(baseURL, headers));
    }

    public HTTPAgent(String baseURL, long delay, int poolSize) {
        this(new HTTPAgentAsync(baseURL, delay, poolSize));
    }

    /**
     * Every public constructor ends here, so the wrapped agent is set exactly once.
     */
    private HTTPAgent(HTTPAgentAsync agent) {
        this.agent = agent;
    }

    @Override
    public void convert(InputStream packet, OutputStream result, String token, boolean raise)
            throws ConvertException, IOException {
        // The String returned by the async convert is discarded.
        agent.convert(packet, result, token, raise);
    }

    @Override
    public String submit(InputStream packet, String token, boolean raise) throws IOException {
        // ConvertException is rewrapped as IOException with the same message and cause, because
        // this override declares only IOException.
        try {
            return agent.submit(packet, token, raise);
        } catch (ConvertException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public void convertNoWait(InputStream packet, ConvertCallback callback, String token, boolean raise)
            throws IOException {
        agent.convertNoWait(packet, callback, token, raise);
    }

    @Override
    public void close() throws IOException {
        agent.close();
    }
}
