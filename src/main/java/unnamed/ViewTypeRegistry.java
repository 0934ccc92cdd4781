/*
 * Maps each message view type the chat list can show to the creator that builds its view holder.
 * The constructor fills a SparseArray keyed by MessageViewTypes.makeKey hashes; most types are
 * registered twice, once for the author side with direction Right and once for the other side with
 * Left. getViewType computes a message's key and swaps in the same side's UNKNOWN key when nothing
 * is registered for it. getViewCreator turns a key back into its creator and falls back to the
 * left UNKNOWN creator. The audio player and the send presenter go to the holders that need them.
 */
package unnamed;

import android.util.SparseArray;
import android.view.View;

import com.alibaba.mobileim.conversation.YWMessage;
import com.milavan.wireless.wangxin.message.viewholder.AudioViewHolder;
import com.milavan.wireless.wangxin.message.viewholder.AutoReplyViewHolder;
import com.milavan.wireless.wangxin.message.viewholder.GoodsTradefocusViewHolder;
import com.milavan.wireless.wangxin.message.viewholder.ImageViewHolder;
import com.milavan.wireless.wangxin.message.viewholder.MessageViewHolder;
import com.milavan.wireless.wangxin.message.viewholder.NavigateViewHolder;
import com.milavan.wireless.wangxin.message.viewholder.ProductViewHolder;
import com.milavan.wireless.wangxin.message.viewholder.ProfileCardViewHolder;
import com.milavan.wireless.wangxin.message.viewholder.SystemViewHolder;
import com.milavan.wireless.wangxin.message.viewholder.TemplateHorizontalViewHolder;
import com.milavan.wireless.wangxin.message.viewholder.TemplateHtmlViewHolder;
import com.milavan.wireless.wangxin.message.viewholder.TemplateMultiViewHolder;
import com.milavan.wireless.wangxin.message.viewholder.TemplateVerticalViewHolder;
import com.milavan.wireless.wangxin.message.viewholder.TextViewHolder;
import com.milavan.wireless.wangxin.message.viewholder.UnknownViewHolder;
import com.milavan.wireless.wangxin.message.viewholder.UserViewHolder.ViewDirection;
import com.milavan.wireless.wangxin.message.viewholder.WidthHeightRatio;

public class ViewTypeRegistry {

    /**
     * Keys are string hashes such as "right0".hashCode(); a later put with the same key replaces
     * the earlier creator.
     */
    private SparseArray<ViewHolderCreator> viewTypeMap = new SparseArray<>();
    private MessageSendContract.Presenter messageSender;
    private AudioMessagePlayer audioManger;

    public ViewTypeRegistry(AudioMessagePlayer audioManger, MessageSendContract.Presenter messageSendPresenter) {
        this.audioManger = audioManger;
        this.messageSender = messageSendPresenter;
        // The anonymous factories read messageSender and audioManger when a holder is created, not
        // when they are registered.
        registerViewTypes();
    }

    private void registerViewTypes() {

        registerViewType(0, new ViewHolderFactory() {

            @Override
            protected MessageViewHolder createViewHolder(View itemView, ViewDirection direction) {
                return new TextViewHolder(itemView, direction, messageSender);
            }
        });

        registerViewType(2, new ViewHolderFactory() {

            @Override
            protected MessageViewHolder createViewHolder(View itemView, ViewDirection direction) {
                return new AudioViewHolder(itemView, direction, messageSender, audioManger);
            }
        });

        // Registered for the author side only and without a direction, so a received subtype 66
        // message resolves to UNKNOWN.
        registerViewCreator(true, 66, new ViewHolderCreator() {

            @Override
            public MessageViewHolder createViewHolder(View itemView) {
                return new NavigateViewHolder(itemView);
            }
        });

        //默认放置一个未知类型
        registerViewTypeByName("UNKNOWN", new ViewHolderFactory() {
            @Override
            protected MessageViewHolder createViewHolder(View itemView, ViewDirection direction) {
                // Both sides' UNKNOWN keys point here, and getViewType and getViewCreator fall
                // back to them.
                return new UnknownViewHolder(itemView, direction, messageSender);
            }
        });


        // Key name that MessageViewTypes produces for subtype 0 messages whose content the
        // item-link matcher accepts.
        registerViewTypeByName("PRODUCT_TYPE", new ViewHolderFactory() {
            @Override
            protected MessageViewHolder createViewHolder(View itemView, ViewDirection direction) {
                return new ProductViewHolder(itemView, direction, messageSender);
            }
        });

        // The system holders ignore the direction, but -1 and -3 are still registered on both
        // sides.
        registerViewType(-1, new ViewHolderFactory() {

            @Override
            protected MessageViewHolder createViewHolder(View itemView, ViewDirection direction) {
                return new SystemViewHolder(itemView);
            }
        });

        registerViewType(-3, new ViewHolderFactory() {

            @Override
            protected MessageViewHolder createViewHolder(View itemView, ViewDirection direction) {
                return new SystemViewHolder(itemView);
            }
        });

        // Only the non-author side gets -4, so a sent -4 message falls back to UNKNOWN.
        registerViewCreator(false, -4, new ViewHolderCreator() {
            @Override
            public MessageViewHolder createViewHolder(View itemView) {
                return new SystemViewHolder(itemView);
            }
        });

        registerViewType(9, new ViewHolderFactory() {

            @Override
            protected MessageViewHolder createViewHolder(View itemView, ViewDirection direction) {
                return new GoodsTradefocusViewHolder(itemView, direction, messageSender);
            }
        });

        registerViewType(52,new ViewHolderFactory() {

            @Override
            protected MessageViewHolder createViewHolder(View itemView, ViewDirection direction) {
                return new ProfileCardViewHolder(itemView, direction,messageSender);
            }
        });

        // Each template name is registered on both sides, so a received subtype 211 auto-reply,
        // key "left211_20013", resolves through RIGHT_AUTO_REPLY below.
        registerViewTypeByName(MessageViewTypes.LEFT_AUTO_REPLY, new ViewHolderFactory() {

            @Override
            protected MessageViewHolder createViewHolder(View itemView, ViewDirection direction) {
                return new AutoReplyViewHolder(itemView, direction, messageSender);
            }
        });

        registerViewTypeByName(MessageViewTypes.RIGHT_AUTO_REPLY, new ViewHolderFactory() {

            @Override
            protected MessageViewHolder createViewHolder(View itemView, ViewDirection direction) {
                return new AutoReplyViewHolder(itemView, direction, messageSender);
            }
        });

        registerViewTypeByName(MessageViewTypes.LEFT_HORIZONTAL_TEMPLATE,new ViewHolderFactory() {

            @Override
            protected MessageViewHolder createViewHolder(View itemView, ViewDirection direction) {
                return new TemplateHorizontalViewHolder(itemView, direction, messageSender);
            }
        });

        registerViewTypeByName(MessageViewTypes.RIGHT_HORIZONTAL_TEMPLATE,new ViewHolderFactory() {

            @Override
            protected MessageViewHolder createViewHolder(View itemView, ViewDirection direction) {
                return new TemplateHorizontalViewHolder(itemView, direction, messageSender);
            }
        });

        registerViewTypeByName(MessageViewTypes.LEFT_VERTICAL_TEMPLATE,new ViewHolderFactory() {

            @Override
            protected MessageViewHolder createViewHolder(View itemView, ViewDirection direction) {
                return new TemplateVerticalViewHolder(itemView, direction, messageSender);
            }
        });

        registerViewTypeByName(MessageViewTypes.RIGHT_VERTICAL_TEMPLATE,new ViewHolderFactory() {

            @Override
            protected MessageViewHolder createViewHolder(View itemView, ViewDirection direction) {
                return new TemplateVerticalViewHolder(itemView, direction, messageSender);
            }
        });

        registerViewTypeByName(MessageViewTypes.LEFT_MULTI_TEMPLATE,new ViewHolderFactory() {

            @Override
            protected MessageViewHolder createViewHolder(View itemView, ViewDirection direction) {
                return new TemplateMultiViewHolder(itemView, direction, messageSender);
            }
        });

        registerViewTypeByName(MessageViewTypes.RIGHT_MULTI_TEMPLATE,new ViewHolderFactory() {

            @Override
            protected MessageViewHolder createViewHolder(View itemView, ViewDirection direction) {
                return new TemplateMultiViewHolder(itemView, direction, messageSender);
            }
        });

        registerViewTypeByName(MessageViewTypes.LEFT_HTML_TEMPLATE,new ViewHolderFactory() {

            @Override
            protected MessageViewHolder createViewHolder(View itemView, ViewDirection direction) {
                return new TemplateHtmlViewHolder(itemView, direction, messageSender);
            }
        });

        registerViewTypeByName(MessageViewTypes.RIGHT_HTML_TEMPLATE,new ViewHolderFactory() {

            @Override
            protected MessageViewHolder createViewHolder(View itemView, ViewDirection direction) {
                return new TemplateHtmlViewHolder(itemView, direction, messageSender);
            }
        });

        // Registers the five ratios as image types named "1" plus the enum name, matching what
        // MessageViewTypes builds for subtype 1; an image whose nearest ratio is not among these
        // five gets UNKNOWN.
        registerImageViewType(WidthHeightRatio.WIDTH_3_HEIGHT_4);
        registerImageViewType(WidthHeightRatio.WIDTH_9_HEIGHT_16);
        registerImageViewType(WidthHeightRatio.WIDTH_4_HEIGHT_3);
        registerImageViewType(WidthHeightRatio.WIDTH_16_HEIGHT_9);
        registerImageViewType(WidthHeightRatio.WIDTH_EQUALITY_HEIGHT);
    }

    private void registerImageViewType(final WidthHeightRatio ratio) {
        registerViewTypeByName("1" + ratio.name(), new ViewHolderFactory() {
            @Override
            protected MessageViewHolder createViewHolder(View itemView,
                    ViewDirection direction) {
                return new ImageViewHolder(itemView, direction, ratio, messageSender);
            }
        });
    }

    /**
     * Numeric types are registered under their decimal string; 9 becomes "9", giving the keys
     * "right9" and "left9".
     */
    private void registerViewType(int type, ViewHolderFactory factory) {
        registerViewTypeByName(type + "", factory);
    }

    private void registerViewTypeByName(String name, ViewHolderFactory factory) {
        registerViewTypeFor(true, name, factory);
        registerViewTypeFor(false, name, factory);
    }

    /**
     * Stores a direction-bound copy of the factory for each side: Right for author messages, Left
     * otherwise.
     */
    private void registerViewTypeFor(boolean isAuthor, String type, ViewHolderFactory factory) {
        putViewCreator(isAuthor, type, factory
                .withDirection(isAuthor ? ViewDirection.Right : ViewDirection.Left));
    }

    /**
     * Registers on one side only and stores the creator as given, with no direction applied.
     */
    private void registerViewCreator(boolean isAuthor, int type, ViewHolderCreator creator) {
        putViewCreator(isAuthor, type + "", creator);
    }

    private void putViewCreator(boolean isAuthor, String type, ViewHolderCreator creator) {
        int key = makeKey(isAuthor, type);
        viewTypeMap.put(key, creator);
    }

    public int getViewType(boolean isSendByMe, YWMessage dataItem) {
        int typeKey = MessageViewTypes.getViewType(isSendByMe, dataItem);
        ViewHolderCreator creator = viewTypeMap.get(typeKey);
        // An unregistered key is replaced by the same side's UNKNOWN key, so getViewCreator finds
        // a creator for whatever this returns.
        if (creator == null) {
            typeKey = MessageViewTypes.makeKey(isSendByMe, "UNKNOWN");
        }
        return typeKey;
    }

    public ViewHolderCreator getViewCreator(int viewType) {
        ViewHolderCreator creator = viewTypeMap.get(viewType);
        if (creator == null) {
            // Keys that getViewType never produced fall back to the left-side UNKNOWN creator,
            // which builds holders with direction Left.
            creator = viewTypeMap.get(MessageViewTypes.makeKey(false, "UNKNOWN"));
        }
        return creator;
    }

    /**
     * Lets callers build keys with the same hashing as MessageViewTypes.
     */
    public int makeKey(boolean isAuthor, String subType) {
        return MessageViewTypes.makeKey(isAuthor, subType);
    }
}
