package com.minolio.ecommerce.networking;

import android.content.Context;

import androidx.annotation.Nullable;

import com.minolio.ecommerce.common.SingletonHolder;
import com.minolio.ecommerce.gemini.networking.common.GeminiApolloClient;

/**
 * Holds the app's shop API client, set once the user and session ids are known. Declared in Java
 * so that Kotlin callers may use both {@code client} and {@code getClient()/setClient(x)}.
 */
public class HorizonAPI {

    private static final SingletonHolder<HorizonAPI, Context> holder =
            new SingletonHolder<>(context -> new HorizonAPI());

    @Nullable
    private GeminiApolloClient client;

    public static HorizonAPI getInstance(Context context) {
        return holder.getInstance(context);
    }

    /**
     * Null until a client is set.
     */
    @Nullable
    public GeminiApolloClient getClient() {
        return client;
    }

    public void setClient(GeminiApolloClient client) {
        this.client = client;
    }
}
