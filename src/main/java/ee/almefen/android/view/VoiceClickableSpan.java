package ee.almefen.android.view;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * A clickable span without the link look: the text keeps its colour, which callers set with a
 * ForegroundColorSpan, and is not underlined. Subclasses give onClick.
 */
public abstract class VoiceClickableSpan extends ClickableSpan {

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setUnderlineText(false);
	}
}
