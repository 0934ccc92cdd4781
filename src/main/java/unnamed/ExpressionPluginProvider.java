/*
 * Interface through which the expression plugin exposes table schemas for emoji, sticker and
 * custom emoji assets and packages, plus an expression cache.
 */
package unnamed;

import com.alibaba.util.IKeepClassForProguard;

public interface ExpressionPluginProvider extends IKeepClassForProguard {

    public ProviderSchema.TableSchema getEmojiAssets();

    public ProviderSchema.TableSchema getEmojiPackages();
    public ProviderSchema.TableSchema getStickerAssets();
    public ProviderSchema.TableSchema getStickerPackages();
    public ProviderSchema.TableSchema getCustomEmojiAssets();
    public ProviderSchema.TableSchema getExpressionCache();
}
