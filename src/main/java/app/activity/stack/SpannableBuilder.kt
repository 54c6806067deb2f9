package app.activity.stack

import android.text.SpannableStringBuilder

/**
 * Builds text piece by piece; append returns this so calls can be chained.
 */
class SpannableBuilder {

    private val builder = SpannableStringBuilder()

    fun append(text: CharSequence): SpannableBuilder {
        builder.append(text)
        return this
    }

    fun build(): SpannableStringBuilder = builder
}
