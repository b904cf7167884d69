/*
 * Turns bracketed emoji tokens in a Spannable into inline images and makes long digit runs
 * clickable. A static table, filled once when the class loads and only read afterwards, maps each
 * full token, brackets included, to a drawable resource id. applyEmojiSpans first scans the text
 * for tokens and attaches an EmojiSpan wherever the table has an entry. It then scans the same
 * text for runs of 7 to 18 digits and attaches a ClickableSpan that passes the digits to the
 * listener. Both passes only add spans and never change characters, so offsets from the first pass
 * stay valid in the second.
 */
package com.belnoro.chat.widget.emoj;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;

import com.belnoro.chat.R;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EmojiHelper {


    /**
     * Keys are the whole token as the pattern in applyEmojiSpans matches it, e.g. "[微笑]" with both
     * brackets. Lookup is an exact String match, so a token must appear here character for
     * character to get an icon.
     */
    private static final HashMap<String, Integer> emojiIds = new HashMap<>(57);
    private static Map<String, Integer> emojiCache = new HashMap<>();

    static {
        // A new entry only takes effect if its key fits the token pattern, meaning brackets around
        // Chinese characters or ASCII letters, digits and underscores, as "[K歌]" does. A key
        // containing a space or other punctuation would never be looked up.
        emojiIds.put("[微笑]", R.drawable.chat_emotion_weixiao);
        emojiIds.put("[撇嘴]", R.drawable.chat_emotion_biezui);
        emojiIds.put("[色]", R.drawable.chat_emotion_se);
        emojiIds.put("[发呆]", R.drawable.chat_emotion_fadai);
        emojiIds.put("[得意]", R.drawable.chat_emotion_deyi);
        emojiIds.put("[流泪]", R.drawable.chat_emotion_liulei);
        emojiIds.put("[害羞]", R.drawable.chat_emotion_haixiu);
        emojiIds.put("[闭嘴]", R.drawable.chat_emotion_bizui);
        emojiIds.put("[睡]", R.drawable.chat_emotion_shui);
        emojiIds.put("[大哭]", R.drawable.chat_emotion_daku);
        emojiIds.put("[尴尬]", R.drawable.chat_emotion_ganga);
        emojiIds.put("[发怒]", R.drawable.chat_emotion_fanu);
        emojiIds.put("[调皮]", R.drawable.chat_emotion_tiaopi);
        emojiIds.put("[呲牙]", R.drawable.chat_emotion_ciya);
        emojiIds.put("[惊讶]", R.drawable.chat_emotion_jingya);
        emojiIds.put("[难过]", R.drawable.chat_emotion_nanguo);
        emojiIds.put("[酷]", R.drawable.chat_emotion_ku);
        emojiIds.put("[冷汗]", R.drawable.chat_emotion_lenghan);
        emojiIds.put("[抓狂]", R.drawable.chat_emotion_zhuakuang);
        emojiIds.put("[吐]", R.drawable.chat_emotion_tu);
        emojiIds.put("[偷笑]", R.drawable.chat_emotion_touxiao);
        emojiIds.put("[愉快]", R.drawable.chat_emotion_keai);
        emojiIds.put("[白眼]", R.drawable.chat_emotion_baiyan);
        emojiIds.put("[傲慢]", R.drawable.chat_emotion_aoman);
        emojiIds.put("[饥饿]", R.drawable.chat_emotion_jie);
        emojiIds.put("[困]", R.drawable.chat_emotion_kun);
        emojiIds.put("[惊恐]", R.drawable.chat_emotion_jingkong);
        emojiIds.put("[流汗]", R.drawable.chat_emotion_liuhan);
        emojiIds.put("[憨笑]", R.drawable.chat_emotion_hanxiao);
        emojiIds.put("[悠闲]", R.drawable.chat_emotion_dabing);
        emojiIds.put("[奋斗]", R.drawable.chat_emotion_fendou);
        emojiIds.put("[咒骂]", R.drawable.chat_emotion_zouma);
        emojiIds.put("[疑问]", R.drawable.chat_emotion_yiwen);
        emojiIds.put("[嘘]", R.drawable.chat_emotion_xu);
        emojiIds.put("[晕]", R.drawable.chat_emotion_yun);
        emojiIds.put("[疯了]", R.drawable.chat_emotion_fakuang);
        emojiIds.put("[衰]", R.drawable.chat_emotion_shuai);
        emojiIds.put("[骷髅]", R.drawable.chat_emotion_kulou);
        emojiIds.put("[敲打]", R.drawable.chat_emotion_qiaoda);
        emojiIds.put("[再见]", R.drawable.chat_emotion_zaijian);
        emojiIds.put("[擦汗]", R.drawable.chat_emotion_cahan);
        emojiIds.put("[抠鼻]", R.drawable.chat_emotion_koubi);
        emojiIds.put("[鼓掌]", R.drawable.chat_emotion_guzhang);
        emojiIds.put("[糗大了]", R.drawable.chat_emotion_qiudale);
        emojiIds.put("[坏笑]", R.drawable.chat_emotion_huaixiao);
        emojiIds.put("[左哼哼]", R.drawable.chat_emotion_zuohengheng);
        emojiIds.put("[右哼哼]", R.drawable.chat_emotion_youhengheng);
        emojiIds.put("[哈欠]", R.drawable.chat_emotion_haqian);
        emojiIds.put("[鄙视]", R.drawable.chat_emotion_bishi);
        emojiIds.put("[委屈]", R.drawable.chat_emotion_weiqu);
        emojiIds.put("[菜刀]", R.drawable.chat_emotion_caidao);
        emojiIds.put("[西瓜]", R.drawable.chat_emotion_xigua);
        emojiIds.put("[啤酒]", R.drawable.chat_emotion_pijiu);
        emojiIds.put("[篮球]", R.drawable.chat_emotion_lanqiu);
        emojiIds.put("[乒乓]", R.drawable.chat_emotion_pingpang);
        emojiIds.put("[咖啡]", R.drawable.chat_emotion_kafei);
        emojiIds.put("[饭]", R.drawable.chat_emotion_fan);
        emojiIds.put("[猪头]", R.drawable.chat_emotion_zhutou);
        emojiIds.put("[玫瑰]", R.drawable.chat_emotion_meigui);
        emojiIds.put("[凋谢]", R.drawable.chat_emotion_diaoxie);
        emojiIds.put("[示爱]", R.drawable.chat_emotion_shiai);
        emojiIds.put("[爱心]", R.drawable.chat_emotion_aixin);
        emojiIds.put("[心碎]", R.drawable.chat_emotion_xinsui);
        emojiIds.put("[蛋糕]", R.drawable.chat_emotion_dangao);
        emojiIds.put("[闪电]", R.drawable.chat_emotion_shandian);
        emojiIds.put("[炸弹]", R.drawable.chat_emotion_zhadan);
        emojiIds.put("[刀]", R.drawable.chat_emotion_dao);
        emojiIds.put("[足球]", R.drawable.chat_emotion_zhuqiu);
        emojiIds.put("[瓢虫]", R.drawable.chat_emotion_pachong);
        emojiIds.put("[便便]", R.drawable.chat_emotion_bianbian);
        emojiIds.put("[月亮]", R.drawable.chat_emotion_yueliang);
        emojiIds.put("[太阳]", R.drawable.chat_emotion_taiyang);
        emojiIds.put("[礼物]", R.drawable.chat_emotion_liwu);
        emojiIds.put("[拥抱]", R.drawable.chat_emotion_baobao);
        emojiIds.put("[强]", R.drawable.chat_emotion_qiang);
        emojiIds.put("[弱]", R.drawable.chat_emotion_ruo);
        emojiIds.put("[握手]", R.drawable.chat_emotion_woshou);
        emojiIds.put("[胜利]", R.drawable.chat_emotion_shengli);
        emojiIds.put("[抱拳]", R.drawable.chat_emotion_baoquan);
        emojiIds.put("[勾引]", R.drawable.chat_emotion_gouying);
        emojiIds.put("[拳头]", R.drawable.chat_emotion_quantou);
        emojiIds.put("[差劲]", R.drawable.chat_emotion_chajing);
        emojiIds.put("[爱你]", R.drawable.chat_emotion_aini);
        // Matching is case-sensitive, so "[ok]" fits the pattern but finds no entry and stays
        // plain text.
        emojiIds.put("[NO]", R.drawable.chat_emotion_no);
        emojiIds.put("[OK]", R.drawable.chat_emotion_ok);
        emojiIds.put("[爱情]", R.drawable.chat_emotion_aiqing);
        emojiIds.put("[飞吻]", R.drawable.chat_emotion_feiwen);
        emojiIds.put("[跳跳]", R.drawable.chat_emotion_tiaotiao);
        emojiIds.put("[发抖]", R.drawable.chat_emotion_fadou);
        emojiIds.put("[怄火]", R.drawable.chat_emotion_ouhuo);
        emojiIds.put("[转圈]", R.drawable.chat_emotion_zhuanquan);
        emojiIds.put("[磕头]", R.drawable.chat_emotion_ketou);
        emojiIds.put("[回头]", R.drawable.chat_emotion_huitou);
        emojiIds.put("[跳绳]", R.drawable.chat_emotion_tiaosheng);
        emojiIds.put("[挥手]", R.drawable.chat_emotion_huishou);
        emojiIds.put("[激动]", R.drawable.chat_emotion_jidong);
        emojiIds.put("[街舞]", R.drawable.chat_emotion_jiewu);
        emojiIds.put("[献吻]", R.drawable.chat_emotion_xianwen);
        emojiIds.put("[左太极]", R.drawable.chat_emotion_zuotaiji);
        emojiIds.put("[右太极]", R.drawable.chat_emotion_youtaiji);
        emojiIds.put("[双喜]", R.drawable.chat_emotion_shuangxi);
        emojiIds.put("[鞭炮]", R.drawable.chat_emotion_bianpao);
        emojiIds.put("[灯笼]", R.drawable.chat_emotion_denglong);
        emojiIds.put("[发财]", R.drawable.chat_emotion_facai);
        emojiIds.put("[K歌]", R.drawable.chat_emotion_kge);
        emojiIds.put("[购物]", R.drawable.chat_emotion_gouwu);
        emojiIds.put("[邮件]", R.drawable.chat_emotion_youjian);
        emojiIds.put("[帅]", R.drawable.chat_emotion_dashuai);
        emojiIds.put("[喝彩]", R.drawable.chat_emotion_hecai);
        emojiIds.put("[祈祷]", R.drawable.chat_emotion_qidao);
        emojiIds.put("[爆筋]", R.drawable.chat_emotion_baojing);
        emojiIds.put("[棒棒糖]", R.drawable.chat_emotion_bangbangtang);
        emojiIds.put("[喝奶]", R.drawable.chat_emotion_henai);
        emojiIds.put("[下面]", R.drawable.chat_emotion_xiamian);
        emojiIds.put("[香蕉]", R.drawable.chat_emotion_xiangjiao);
        emojiIds.put("[飞机]", R.drawable.chat_emotion_feiji);
        emojiIds.put("[开车]", R.drawable.chat_emotion_kaiche);
        emojiIds.put("[左车头]", R.drawable.chat_emotion_zuochetou);
        emojiIds.put("[车厢]", R.drawable.chat_emotion_chexiang);
        emojiIds.put("[右车头]", R.drawable.chat_emotion_youchexiang);
        emojiIds.put("[多云]", R.drawable.chat_emotion_duoyun);
        emojiIds.put("[下雨]", R.drawable.chat_emotion_xiayu);
        emojiIds.put("[钞票]", R.drawable.chat_emotion_chaopiao);
        emojiIds.put("[熊猫]", R.drawable.chat_emotion_xiongmao);
        emojiIds.put("[灯泡]", R.drawable.chat_emotion_dengpao);
        emojiIds.put("[风车]", R.drawable.chat_emotion_fengche);
        emojiIds.put("[闹钟]", R.drawable.chat_emotion_naozhong);
        emojiIds.put("[打伞]", R.drawable.chat_emotion_dashan);
        emojiIds.put("[彩球]", R.drawable.chat_emotion_caiqiu);
        emojiIds.put("[钻戒]", R.drawable.chat_emotion_zhuanjie);
        emojiIds.put("[沙发]", R.drawable.chat_emotion_shafa);
        emojiIds.put("[纸巾]", R.drawable.chat_emotion_zhijing);
        emojiIds.put("[药]", R.drawable.chat_emotion_yao);
        emojiIds.put("[手枪]", R.drawable.chat_emotion_shouqiang);
        emojiIds.put("[青蛙]", R.drawable.chat_emotion_qingwa);
    }



    /**
     * Resolves a token against the static table only; the context argument plays no part in the
     * lookup.
     */
    private static int getEmojiResId(Context context, String text) {
        // The null check must come before the second get, because unboxing a missing entry into
        // the int return type would throw a NullPointerException.
        if (emojiIds.get(text) == null) {

            // 0 is the "no emoji" sentinel; the caller only adds a span when the id is greater
            // than 0.
            return 0;
        }
        return emojiIds.get(text);
    }

    /**
     * Applies emoji icons based on the text of the TextView and makes
     * runs of 7 to 18 digits clickable.
     *
     * @param context the current context
     * @param text    the text to apply the emoji to
     */
    public static void applyEmojiSpans(final Context context, Spannable text,
                                       int emojiSize, int emojiAlignment, int textSize, int deviceDensity, int sizeForEmoji,
                                       boolean useSystemDefaults, EmojiconTextView.OnLinkClickListener onLinkClickListener) {
        // Returning here skips both passes, so with system defaults the text gets neither emoji
        // images nor clickable digit runs.
        if (useSystemDefaults) {
            return;
        }
        // The pattern means one or more characters, each either in the CJK range or a Java \w
        // character (ASCII letter, digit or underscore), between square brackets. For "[[微笑]" the
        // search fails at index 0 because the second "[" is not allowed inside, then matches
        // "[微笑]" starting at index 1.
        Pattern emojiPattern = Pattern.compile("\\[([\\u4e00-\\u9fa5\\w])+\\]");
        Matcher emojiMatcher = emojiPattern.matcher(text);

        // 匹配表情
        while (emojiMatcher.find()) {
            // group() returns the match with its brackets, which is the form the table's keys use.
            int resId = getEmojiResId(context, emojiMatcher.group());
            // Add Emoji
            if (resId > 0) {
                // textSize is passed as EmojiSpan's line height, which it uses to centre the icon
                // vertically. For example, a text size of 48 and an emoji size of 40 give an
                // offset of (48 - 40) / 2 = 4. The width follows the drawable's aspect ratio at
                // the given height.
                EmojiSpan span = new EmojiSpan(context, resId, emojiSize, emojiAlignment, textSize);
                // The span covers the whole token, so the image stands in for all of its
                // characters. Exclusive edges keep text typed right next to the token out of the
                // span. Existing spans are not cleared, so calling this twice on one Spannable
                // stacks a second span on each token.
                text.setSpan(span, emojiMatcher.start(), emojiMatcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // 超链接
        Pattern numberPattern = Pattern.compile("[0-9]{7,18}");
        // A fresh scan from the start of the text, independent of the emoji pass. Matching is
        // greedy: a run of 20 digits gives one 18-digit link, and the 2 digits left over are too
        // few to match again, so they stay plain.
        Matcher numberMatcher = numberPattern.matcher(text);
        while (numberMatcher.find()) {
            // Each match's digits are kept in a final local so that the anonymous span created
            // below keeps its own value for later clicks.
            final String qq = numberMatcher.group();
            final int startIndex = numberMatcher.start();
            // Always equal to numberMatcher.end().
            final int endIndex = startIndex + qq.length();
            // A separate span is created per match, so each link reports only its own digits.
            // ClickableSpan's default drawing underlines the run in the link colour.
            ClickableSpan mSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // With no listener the span is still attached and still looks like a link, but
                    // a click does nothing.
                    if (onLinkClickListener != null) {
                        onLinkClickListener.onLinkClick(qq);
                    }
                }
            };
            // Exclusive edges stop digits typed next to the run from joining the link, so the
            // reported number stays the one that matched.
            text.setSpan(mSpan, startIndex, endIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
