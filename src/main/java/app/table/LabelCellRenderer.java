package app.table;

import java.util.Objects;

import javax.swing.table.DefaultTableCellRenderer;

import com.google.common.html.HtmlEscapers;

/**
 * Draws a cell value as the text that its label provider gives.
 */
public class LabelCellRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 1L;
	
	protected final LabelProvider labelProvider;
	
	/**
	 * When set, line breaks in the text are shown.
	 */
	protected boolean multiline;
	
	public LabelCellRenderer(LabelProvider labelProvider) {
		this.labelProvider = Objects.requireNonNull(labelProvider, "labelProvider");
	}
	
	public void setMultiline(boolean multiline) {
		this.multiline = multiline;
	}
	
	@Override
	protected void setValue(Object value) {
		String text = labelProvider.getText(value);
		if (multiline && text != null && text.indexOf('\n') >= 0) {
			// A label shows line breaks only as HTML.
			text = "<html>" + HtmlEscapers.htmlEscaper().escape(text).replaceAll("\r?\n", "<br>");
		}
		setText(text);
	}
}
