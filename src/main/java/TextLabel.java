/*
 * Draws a string at a baseline anchor and, once given a wrap width, breaks it into child labels,
 * one per line, that paint in its place. Each setter reruns updateLayout, which measures the text
 * with the current font, sets the horizontal start from the alignment, and fills bounds relative
 * to the anchor. It then reapplies the stored wrap width through wrapText. Until wrapText gets a
 * positive width other than Integer.MAX_VALUE, the label stays on one line.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//! 可按指定宽度自动换行的文本标签。
public class TextLabel implements Drawable
{
	//! 用指定文本构造一个标签。
	public TextLabel(String text)
	{
		// Field initializers have already supplied font, alignment and padding, so the first
		// layout uses the defaults.
		this.text = text;
		updateLayout();
	}

	//! 设置文本的对齐方式（1 为右对齐，2 为居中，其余为左对齐）。
	public void setAlignment(int alignment)
	{
		this.alignment = alignment;
		updateLayout();
	}

	//! 设置此标签的字体。
	public void setFont(Font font)
	{
		this.font = font;
		updateLayout();
	}

	//! 设置此标签的绘图颜色。
	public void setColor(int[] color)
	{
		this.color = color;
		// Wrapped lines paint themselves, so the colour is pushed down to each one.
		if (lines != null)
		{
			Enumeration e = lines.elements();
			while (e.hasMoreElements())
			{
				((TextLabel)e.nextElement()).setColor(color);
			}
		}
	}

	//! 绘制此标签。
	public final boolean paint(Graphics g, int offsetX, int offsetY)
	{
		currentGraphics = g;
		//
		if (backgroundColor != null)
		{
			g.setColor(backgroundColor[0], backgroundColor[1], backgroundColor[2]);
			// bounds are relative to the anchor, so position and the caller's offset are added
			// before filling.
			g.fillRect(offsetX + (bounds[0] + position[0]), offsetY + (bounds[1] + position[1]), bounds[2], bounds[3]);
		}
		if (lines == null)
		{
			g.setFont(font);
			g.setColor(color[0], color[1], color[2]);
			// position[1] is the baseline; subtracting baseline gives the top edge that TOP|LEFT
			// anchoring expects, and topOffset places a wrapped line within its block.
			g.drawString(text, (offsetX + textX + position[0]), offsetY + topOffset + (position[1] - baseline), Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			for (Enumeration e = lines.elements(); e.hasMoreElements(); )
			{
				TextLabel next = (TextLabel)e.nextElement();
				next.paint(g, offsetX, offsetY);
			}
		}
		return true;
	}

	//! 获取此标签的边界。
	public int[] getBounds()
	{
		return bounds;
	}

	//! 根据字体和对齐方式更新边界和文字宽度。
	private void updateLayout()
	{
		textWidth = font.stringWidth(text);
		int totalHeight = font.getHeight();
		baseline = font.getBaselinePosition();
		descent = totalHeight - baseline;
		switch (alignment)
		{
			case 1: // 右对齐
				textX = 0 - textWidth;
				break;
			case 2: // 居中
				// Odd widths are evened down, keeping the box symmetric about the anchor; 41
				// pixels give a textX of -20 and a width of 40.
				textX = 0 - (textWidth / 2);
				textWidth = 0 - (textX * 2);
				break;
			default:
				textX = 0;
				break;
		}
		//
		bounds[0] = textX - padding[1];
		// The box starts baseline pixels above the anchor and extends through the descent below
		// it.
		bounds[1] = 0 - baseline - padding[0];
		bounds[2] = textWidth + padding[1] + padding[3];
		bounds[3] = baseline + descent + padding[0] + padding[2];
		//
		wrapText(maxWidth);
	}

	//! 按指定宽度将文本拆分为多行子标签。
	public void wrapText(int maxWidth)
	{
		// Child labels keep the default maxWidth, so their own layout never wraps them again.
		if (maxWidth <= 0 || maxWidth == Integer.MAX_VALUE || text.equals("")) return;
		this.maxWidth = maxWidth;
		// 构造一个空的集合。
		lines = new Vector();
		StringBuffer current = new StringBuffer();
		// 按空格将文本拆分为单词。
		Vector words = new Vector();
		// Consecutive spaces produce empty words, and a newline ends a line only when it stands
		// alone between spaces.
		for (int i = 0; i < text.length(); i++)
		{
			StringBuffer word = new StringBuffer();
			while (i < text.length())
			{
				if (text.charAt(i) == ' ') break;
				word.append(text.charAt(i));
				i++;
			}
			words.addElement(word.toString());
		}
		Enumeration e = words.elements();
		// 取出第一个单词。
		String word = e.nextElement().toString();
		while (true)
		{
			// 单词能放进当前行或当前行为空时，将其追加到当前行。
			if (font.stringWidth(current + " " + word) < maxWidth || current.length() == 0)
			{
				if (current.length() > 0) current.append(' ');
				current.append(word);
				//
				if (e.hasMoreElements())
				{
					//
					String next = e.nextElement().toString();
					// 遇到换行标记时结束当前行。
					while (next.equals("\n"))
					{
						// A newline word closes the line even when it is empty, so two newlines in
						// a row leave a blank line.
						lines.addElement(new TextLabel(current.toString()));
						current = new StringBuffer();
						// 确保有更多的单词。
						if (!e.hasMoreElements())
						{
							break;
						}
						else
						{
							next = e.nextElement().toString();
						}
					}
					// A marker that ends the text ends its last line too.
					if (next.equals("\n")) break;
					word = next;
					continue;
				}
				else
				{
					word = null;
				}
			}
			// 结束当前行。
			lines.addElement(new TextLabel(current.toString()));
			if (word != null)
			{
				current = new StringBuffer();
			}
			else
			{
				break;
			}
		}
		// 使各行围绕中心纵向排列。
		int placeY = 0;
		// 行高。
		int yMargin = baseline + descent + leading;
		// Centres the block on the anchor: 3 lines of height 20 get offsets -30, -10 and 10.
		placeY -= ((yMargin * lines.size()) / 2);
		for (Enumeration er = lines.elements(); er.hasMoreElements(); )
		{
			// 设置当前行的Y轴偏移值和样式，并移到下一行的位置。
			TextLabel textLabel = (TextLabel)er.nextElement();
			textLabel.setTopOffset(placeY);
			textLabel.setFont(font);
			textLabel.setAlignment(alignment);
			textLabel.setColor(color);
			placeY += yMargin;
		}
		// 计算多行整体的边界。
		switch (alignment)
		{
			case 1:
				bounds[0] = 0 - maxWidth;
				break;
			case 2:
				bounds[0] = 0 - (maxWidth / 2);
				break;
			default:
				bounds[0] = 0;
				break;
		}
		bounds[0] = bounds[0] - padding[1];
		// Wrapped bounds use maxWidth as their width, not the widest line.
		bounds[1] = 0 - ((yMargin * lines.size()) / 2) - baseline - padding[0];
		bounds[2] = maxWidth + padding[1] + padding[3];
		bounds[3] = yMargin * lines.size() + padding[0] + padding[2];
		// Each line copies this label's position, the block's anchor.
		applyPosition();
	}

	//! 设置此标签的位置。
	private void setPosition(int x, int y)
	{
		position[0] = x;
		position[1] = y;
	}

	//! 设置此标签的Y轴偏移值。
	public void setTopOffset(int value)
	{
		this.topOffset = value;
	}

	//! 将此标签的位置应用到所有的文字行。
	private void applyPosition()
	{
		if (lines == null) return;
		for (Enumeration e = lines.elements(); e.hasMoreElements(); )
		{
			((TextLabel)e.nextElement()).setPosition(position[0], position[1]);
		}
	}

	//! 此标签的Y轴偏移值。
	private int topOffset = 0;

	//! 最近一次绘制使用的图形上下文。
	private static Graphics currentGraphics;

	//! 标签的文本。
	private String text;

	//! 换行宽度。
	private int maxWidth = Integer.MAX_VALUE;

	//! 渲染的文本内容的像素宽度。
	private int textWidth = 0;

	//! 文本的X偏移值。
	private int textX = 0;

	private int extraOffset = 0;

	//! 此标签的X和Y偏移。
	private int[] position = new int[2];

	//! 字体的基线位置。
	private int baseline = 0;

	//! 此文本内容的下行长度。
	private int descent = 0;

	//! 此标签的边界（x、y、宽、高）。
	private int[] bounds = new int[4];

	//! 默认的字体（比例字体，普通，中号）。
	public static Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	//! 默认的文字颜色。
	public static int[] textColor = GameCanvas.foregroundColor;

	//! 默认的内边距（上、左、下、右）。
	public static int[] defaultPadding = new int[] {0, 0, 0, 0};

	//! 默认的对齐方式（居中）。
	public static int defaultAlignment = 2;

	//! 默认的行间距。
	public static int defaultLeading = 0;

	//! 此文本内容的字形。
	private Font font = defaultFont;

	//! 此标签的颜色。
	private int[] color = textColor;

	//! 此文本内容的对齐方式。
	private int alignment = defaultAlignment;

	//! 此文本内容的行间距。
	private int leading = defaultLeading;

	//! 此文本内容的内边距。
	private int[] padding = defaultPadding;

	//! 此标签的背景颜色，为 null 时不绘制背景。
	private int[] backgroundColor = null;

	//! 换行后的子标签。
	private Vector lines;

	private int lineLimit = Integer.MAX_VALUE;
}
