/*
 * Static lookup from bracketed emotion codes to drawable resource ids, filled once by the static
 * initialiser when the class is first used. The map holds 50 entries with distinct keys. Because
 * it is a LinkedHashMap, iteration returns them in the order they are inserted here.
 */
package com.belnoro.chat.util;

import com.belnoro.chat.R;

import java.util.LinkedHashMap;

public class EmotionMap {
    /**
     * The map is public, static and mutable, so any code can add or remove entries, and every
     * reader sees the change. Code that walks the map sees entries by position, so inserting a new
     * code in the middle shifts every later position, while appending at the end keeps earlier
     * positions unchanged.
     */
    public static LinkedHashMap<String, Integer> emotionResIds = new LinkedHashMap<String, Integer>();

    static {
        // Keys include the square brackets, so a lookup must use "[微笑]", not "微笑". Putting an
        // existing key again would replace its resource id but keep its original position.
        emotionResIds.put("[微笑]", R.drawable.chat_emotion_weixiao);
        emotionResIds.put("[撇嘴]", R.drawable.chat_emotion_biezui);
        emotionResIds.put("[色]", R.drawable.chat_emotion_se);
        emotionResIds.put("[发呆]", R.drawable.chat_emotion_fadai);
        emotionResIds.put("[得意]", R.drawable.chat_emotion_deyi);
        emotionResIds.put("[流泪]", R.drawable.chat_emotion_liulei);
        emotionResIds.put("[害羞]", R.drawable.chat_emotion_haixiu);
        emotionResIds.put("[闭嘴]", R.drawable.chat_emotion_bizui);
        emotionResIds.put("[睡]", R.drawable.chat_emotion_shui);
        emotionResIds.put("[大哭]", R.drawable.chat_emotion_daku);
        emotionResIds.put("[尴尬]", R.drawable.chat_emotion_ganga);
        emotionResIds.put("[发怒]", R.drawable.chat_emotion_fanu);
        emotionResIds.put("[调皮]", R.drawable.chat_emotion_tiaopi);
        emotionResIds.put("[呲牙]", R.drawable.chat_emotion_ciya);
        emotionResIds.put("[惊讶]", R.drawable.chat_emotion_jingya);
        emotionResIds.put("[难过]", R.drawable.chat_emotion_nanguo);
        emotionResIds.put("[酷]", R.drawable.chat_emotion_ku);
        emotionResIds.put("[冷汗]", R.drawable.chat_emotion_lenghan);
        emotionResIds.put("[抓狂]", R.drawable.chat_emotion_zhuakuang);
        emotionResIds.put("[吐]", R.drawable.chat_emotion_tu);
        emotionResIds.put("[偷笑]", R.drawable.chat_emotion_touxiao);
        emotionResIds.put("[愉快]", R.drawable.chat_emotion_keai);
        emotionResIds.put("[白眼]", R.drawable.chat_emotion_baiyan);
        emotionResIds.put("[傲慢]", R.drawable.chat_emotion_aoman);
        emotionResIds.put("[饥饿]", R.drawable.chat_emotion_jie);
        emotionResIds.put("[困]", R.drawable.chat_emotion_kun);
        emotionResIds.put("[惊恐]", R.drawable.chat_emotion_jingkong);
        emotionResIds.put("[流汗]", R.drawable.chat_emotion_liuhan);
        emotionResIds.put("[憨笑]", R.drawable.chat_emotion_hanxiao);
        emotionResIds.put("[悠闲]", R.drawable.chat_emotion_dabing);
        emotionResIds.put("[奋斗]", R.drawable.chat_emotion_fendou);
        emotionResIds.put("[咒骂]", R.drawable.chat_emotion_zouma);
        emotionResIds.put("[疑问]", R.drawable.chat_emotion_yiwen);
        emotionResIds.put("[嘘]", R.drawable.chat_emotion_xu);
        emotionResIds.put("[晕]", R.drawable.chat_emotion_yun);
        emotionResIds.put("[疯了]", R.drawable.chat_emotion_fakuang);
        emotionResIds.put("[衰]", R.drawable.chat_emotion_shuai);
        emotionResIds.put("[骷髅]", R.drawable.chat_emotion_kulou);
        emotionResIds.put("[敲打]", R.drawable.chat_emotion_qiaoda);
        emotionResIds.put("[再见]", R.drawable.chat_emotion_zaijian);
        emotionResIds.put("[擦汗]", R.drawable.chat_emotion_cahan);
        emotionResIds.put("[抠鼻]", R.drawable.chat_emotion_koubi);
        emotionResIds.put("[鼓掌]", R.drawable.chat_emotion_guzhang);
        emotionResIds.put("[糗大了]", R.drawable.chat_emotion_qiudale);
        emotionResIds.put("[坏笑]", R.drawable.chat_emotion_huaixiao);
        emotionResIds.put("[左哼哼]", R.drawable.chat_emotion_zuohengheng);
        emotionResIds.put("[右哼哼]", R.drawable.chat_emotion_youhengheng);
        emotionResIds.put("[哈欠]", R.drawable.chat_emotion_haqian);
        emotionResIds.put("[鄙视]", R.drawable.chat_emotion_bishi);
        // Last entry; iteration ends here.
        emotionResIds.put("[委屈]", R.drawable.chat_emotion_weiqu);
    }
}
