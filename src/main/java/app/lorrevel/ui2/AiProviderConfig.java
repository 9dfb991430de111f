/*
 * Holds one chat-completion setup made of a provider name, a model name and a key, with value
 * equality over all three. endpointUrl maps the provider name to a fixed chat-completions address
 * and throws IllegalStateException for any name outside its four cases. A config built with an
 * unlisted or blank provider is accepted by the constructor and fails only when its URL is asked
 * for.
 */
package app.lorrevel.ui2;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class AiProviderConfig {
    /**
     * These four names are the exact strings endpointUrl switches on, so a provider added here
     * also needs a case there or endpointUrl will throw for it.
     */
    public static final List<String> PROVIDERS = d1.j_2.Z(new String[]{"\u706b\u5c71\u5f15\u64ce", "Kimi", "DeepSeek", "\u5343\u95ee"});
    public final String provider;
    public final String model;
    public final String key;

    public AiProviderConfig(String provider, String model, String key) {
        // Null arguments throw before any field is set, so all three fields are non-null, which
        // hashCode relies on.
        Intrinsics.checkNotNullParameter(provider, "provider");
        Intrinsics.checkNotNullParameter(model, "model");
        Intrinsics.checkNotNullParameter(key, "key");
        this.provider = provider;
        this.model = model;
        this.key = key;
    }

    public final String endpointUrl() {
        // A string switch matches with equals, so a name that differs only in case or spacing
        // falls through to default.
        switch (this.provider) {
            case "Kimi":
                return "https://api.moonshot.cn/v1/chat/completions";
            case "DeepSeek":
                return "https://api.deepseek.com/chat/completions";
            case "\u5343\u95ee":
                return "https://dashscope.aliyuncs.com/compatible-mode/v1/chat/completions";
            case "\u706b\u5c71\u5f15\u64ce":
                return "https://ark.cn-beijing.volces.com/api/v3/chat/completions";
            default:
                throw new IllegalStateException("\u8bf7\u9009\u62e9\u670d\u52a1\u5546");
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AiProviderConfig)) {
            return false;
        }
        AiProviderConfig aiConfig = (AiProviderConfig) other;
        return Intrinsics.areEqual(this.provider, aiConfig.provider) && Intrinsics.areEqual(this.model, aiConfig.model) && Intrinsics.areEqual(this.key, aiConfig.key);
    }

    @Override
    public final int hashCode() {
        // Fields are combined in the order provider, model, key with multiplier 31, the same
        // fields equals compares, so equal configs hash equal.
        int providerAndModel = (this.model.hashCode() + this.provider.hashCode() * 31) * 31;
        return this.key.hashCode() + providerAndModel;
    }

    @Override
    public final String toString() {
        return "AiConfig(provider=" + this.provider + ", model=" + this.model + ", key=" + this.key + ")";
    }
}
