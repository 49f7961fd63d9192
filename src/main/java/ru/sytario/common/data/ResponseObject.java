package ru.sytario.common.data;

/**
 * Raw answers of the transports: the body text, or an error code.
 */
public class ResponseObject {

    public interface LoaderAll {
        void onLoad(String body);

        void onError(int code);
    }
}
