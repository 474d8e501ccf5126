/*
 * A text view that draws icon-font glyphs. It reads the font asset path and the active and
 * inactive glyphs from XML attributes. Its text is then set to one glyph and its typeface to the
 * loaded font. Callers can swap the glyph later with setIconText.
 */
package com.taldevik.view

import android.content.Context
import android.content.res.TypedArray
import android.text.TextUtils
import android.util.AttributeSet
import android.graphics.Typeface
import androidx.appcompat.widget.AppCompatTextView
import com.taldevik.R

class IconfontView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {
    /**
     * This is always false while init runs, so the view starts with the inactive glyph.
     */
    private var isSelect: Boolean = false

    init {
        val typedArray: TypedArray = context.obtainStyledAttributes(
            attrs, R.styleable.IconfontView, 0, 0
        )
        val fontUrlString = typedArray.getString(R.styleable.IconfontView_fontUrl)
        val inactiveIconfont = typedArray.getString(R.styleable.IconfontView_iconInactive)
        val activeIconfont = typedArray.getString(R.styleable.IconfontView_iconActive)

        // 开启状态符号
        val defaultState = if (isSelect) activeIconfont else inactiveIconfont

        text = defaultState

        // With no fontUrl attribute, the font loads from the assets path fonts/iconfont.ttf.
        val urlString = if (TextUtils.isEmpty(fontUrlString)) "fonts/iconfont.ttf" else fontUrlString
        // 设置字体图标路径
        typeface = Typeface.createFromAsset(context.assets, urlString)

        // The typed array is recycled only after all attributes have been read, because reading
        // from it after recycle is not allowed.
        typedArray.recycle()
    }

    /** 直接设置字符串更换文字（用于动态更改文字） */
    fun setIconText(iconText: String) {
        // The text must be a character from the loaded icon font to show as an icon.
        text = iconText
    }

}
