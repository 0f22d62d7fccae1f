package com.inet.editor;

import com.inet.editor.handler.HyperlinkHandler;
import com.inet.html.utils.Logger;

import java.net.URL;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Default handler that open a link on click or show the link, if requested or
 * no link present.
 *
 */
public class DefaultHyperlinkListener implements HyperlinkListener {

	/**
	 * Static, so one default handler applies to every listener instance.
	 */
	private static HyperlinkHandler defaultHandler = null;
	private HyperlinkHandler customHandler = null;
	private BaseEditor editor;

	/**
	 * @param baseHtmlUI the editor whose links are handled
	 */
	public DefaultHyperlinkListener(BaseEditor baseHtmlUI) {
		this.editor = baseHtmlUI;
	}

	/**
	 * Can set a default hyperlink handle that is used if no editor specific is
	 * defined.
	 *
	 * @param handler
	 */
	public static void setDefaultHyperlinkHandler(HyperlinkHandler handler) {
		defaultHandler = handler;
	}

	/**
	 * Can set a custom hyperlink handle. The method is called before the
	 * default specified by
	 * {@link #setDefaultHyperlinkHandler(HyperlinkHandler)}
	 *
	 * @param handler
	 */
	public void setCustomHyperlinkHandler(HyperlinkHandler handler) {
		customHandler = handler;
	}

	/*
	 * @see javax.swing.event.HyperlinkListener#hyperlinkUpdate(javax.swing.
	 * event.HyperlinkEvent)
	 */
	@Override
	public void hyperlinkUpdate(HyperlinkEvent event) {
		// The custom handler runs first, then the default one. A handler returning true consumes
		// the event, and the built-in behavior runs only if neither does.
		if (checkHandler(customHandler, event))
			return;
		if (checkHandler(defaultHandler, event))
			return;
		if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			URL url = event.getURL();
			if (url != null) {
				editor.showDocument(url, "_blank");
			}
		} else if (event.getEventType() == HyperlinkEvent.EventType.ENTERED) {
			String desc = event.getDescription();
			String real = null;
			if (event.getURL() != null) {
				real = event.getURL().toString();
			}
			// The URL line is dropped when it matches the description or when the editor hides
			// link URLs.
			if ((desc != null && desc.equals(real)) || !editor.isShowLinkURL()) {
				real = null;
			}
			// Builds an HTML tooltip with lines separated by <br>. With no description and no URL,
			// only the edit hint (if any) remains.
			StringBuilder text = new StringBuilder("<html><body>");
			boolean hasDesc = desc != null && desc.length() > 0;
			boolean hasRealLink = real != null && real.length() > 0;
			if (editor.isEditable()) {
				text.append(HtmlEditorUtils.getTranslation("openLinkToolTip"));
				text.append("<br>");
			}
			if (hasDesc) {
				text.append(desc);
			}
			if (hasDesc && hasRealLink) {
				text.append("<br>");
			}
			if (hasRealLink) {
				text.append(real);
			}
			text.append("</body></html>");
			editor.getEditor().setToolTipText(text.toString());
		} else if (event.getEventType() == HyperlinkEvent.EventType.EXITED) {
			editor.getEditor().setToolTipText(null);
		}
	}

	/**
	 * @param handler
	 * @param event
	 * @return true, if the handler can handle the event
	 */
	private boolean checkHandler(HyperlinkHandler handler, HyperlinkEvent event) {
		if (handler == null)
			return false;
		// A throwing handler is logged and counted as not handled, so later handlers and the
		// built-in behavior still run.
		try {
			if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				return handler.processActivated(event);
			} else if (event.getEventType() == HyperlinkEvent.EventType.ENTERED) {
				return handler.processEntered(event);
			} else if (event.getEventType() == HyperlinkEvent.EventType.EXITED) {
				return handler.processExited(event);
			}
		} catch (Exception e) {
			Logger.error(e);
		}
		return false;
	}

}
