/*
 * Splits a string into lines and pages for a fixed-width font and draws one page at a time,
 * centred in the box. setSize stores the box size and calls layout, which works out how many
 * characters fit per line and how many lines fit per page, then runs setText again. setText scans
 * the text once and fills two tables that paint reads: lineStarts holds a start and end character
 * index for each line, and pageStarts holds the running line count at each page boundary. Every
 * size comes from GameCanvas.font, and each line takes charHeight+2 pixels.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 分页文本框：按宽度自动换行，"/n" 表示强制换行。
 */
public class TextBox {
	private String text;
	private int textLength;
	int width;
	int height;
	private int maxLinesPerPage;
	private int maxLineWidth;
	private int pageCount;
	private int[] pageStarts; // 每页的起始行
	private int[] lineStarts;
	private int lineWidth;
	private int wordLength;
	private int wordWidth;
	private int charIndex; 
	private int linesInCurrent; 
	private int totalLines;
	private int lineCount; 
	private int pageIndex; 
	
	public TextBox() {
		setSize(24, 22);
	}
	
	public void clear()	{
		text = null;
		pageStarts = null;
		lineStarts = null;
	}
	
	/**
	 * Line width leaves 4 pixels of the box unused. With a height of 22 and a charHeight of 8,
	 * (22-2)/10 gives 2 lines per page.
	 */
	private void layout()	{
		maxLineWidth = width-4;
		maxLinesPerPage = (height-2)/(GameCanvas.font.charHeight+2);
		if (text!=null) {
			setText(text);
		}
	}
	
	/**
	 * Writes the end index of the current line, then the start index of the next line. An offset
	 * of 1 is used for "/n": charIndex is then on the 'n', so the line ends two characters back,
	 * before the '/'. For example, in "ab/ncd" the 'n' is at index 3, so the line ends at 1 and
	 * the next one starts at 4.
	 */
	private void newLine(int offset) {
		linesInCurrent++;
		lineWidth = 0;
		lineStarts[++lineCount] = charIndex-(offset<<1);
		lineStarts[++lineCount] = charIndex+1;
		// Page p covers lines pageStarts[p] up to pageStarts[p+1]-1.
		if (linesInCurrent==maxLinesPerPage) {
			pageCount++;
			totalLines += linesInCurrent;
			pageStarts[++pageIndex] = totalLines;
			linesInCurrent = 0;
		}
	}
	
	public void setText(String newText) {
		this.text = newText;
		this.textLength = newText.length();
		// Empty text keeps the old tables but gives zero pages, and paint then returns early.
		if(textLength==0) {
			pageCount = 0;
			totalLines = 0;
			return;
		}
		this.pageStarts = new int[textLength+1];
		// Two slots per line, for the start index and the end index.
		this.lineStarts = new int[textLength<<1];
		this.charIndex = 0;
		this.wordLength = 0;
		this.wordWidth = 0;
		this.lineWidth = 0;
		this.linesInCurrent = 0;
		this.totalLines = 0;
		this.pageIndex = 0;
		this.lineCount = 0;
		pageStarts[pageIndex] = 0;
		lineStarts[lineCount] = 0;
		pageCount = 0;
		
		while (charIndex < textLength) {
			String currentChar = text.substring(charIndex, charIndex+1);
			if (currentChar.equals(" ") || currentChar.equals("/")) {
				if (currentChar.equals("/")) {
					charIndex++;
					if (charIndex < textLength) {
						currentChar = text.substring(charIndex, charIndex+1);
						if (currentChar.equals("n") | currentChar.equals("N")) {
							// A "/n" at the very end of the text stops the scan at the '/'. This
							// means no empty last line is added.
							if (charIndex==textLength-1) {
								charIndex--;
								break;
							}
							newLine(1);
						} else {
							// A '/' that is not followed by 'n' is treated as an ordinary
							// one-character glyph.
							charIndex--;
							lineWidth += GameCanvas.font.charWidth;
							if (lineWidth >= maxLineWidth) {
								if (lineWidth > maxLineWidth) {
									charIndex--;
								}
								newLine(0);
							}
						}
						charIndex++;
					}
				} else {
					lineWidth += GameCanvas.font.charWidth*currentChar.length();
					if (lineWidth >= maxLineWidth) {
						if (lineWidth > maxLineWidth) {
							charIndex--;
						}
						newLine(0);
					}
					charIndex++;
				}
			} else {
				wordLength = 1;
				while (charIndex+wordLength<textLength && (!text.substring(charIndex+wordLength, charIndex+wordLength+1).equals(" "))
							&& (!text.substring(charIndex+wordLength, charIndex+wordLength+1).equals("/"))) {
					wordLength++;
				}
				wordWidth = GameCanvas.font.charWidth*wordLength;
				// A word wider than a whole line is broken across lines one character at a time.
				if (wordWidth>maxLineWidth) {
					for (int i=0; i<wordLength; i++) {
						currentChar = text.substring(charIndex, charIndex+1);
						wordWidth = GameCanvas.font.charWidth*currentChar.length();
						if (lineWidth+wordWidth>maxLineWidth) {
							charIndex--;
							newLine(0);
							charIndex++;
							lineWidth = wordWidth;
						} else {
							lineWidth += wordWidth;
						}
						charIndex++;

					}
				} else if (lineWidth+wordWidth>maxLineWidth) {
					charIndex--;
					newLine(0);
					charIndex += wordLength + 1;
					lineWidth = wordWidth;
				} else {
					charIndex += wordLength;
					lineWidth += wordWidth;
				}
			}
		} 
		// Closes the last line and page if anything is left over. The +1 counts the unfinished
		// line.
		if (linesInCurrent!=0 || lineWidth!=0) {
			pageCount++;
			totalLines += linesInCurrent+1;
			lineStarts[++lineCount] = charIndex-1;
			pageStarts[++pageIndex] = totalLines;
		}
	}
	
	public static int textWidth(String text) {
		return text.length()*GameCanvas.font.charWidth;
	}
	
	public static int lineHeight() {
		return GameCanvas.font.charHeight;
	}
	
	public void setSize(int w, int h) {
		width = w;
		height = h;
		layout();
	}
	
	public int getPageCount() {
		// Reports at least one page, even for empty text.
		return Math.max(1, pageCount);
	}
	
	public void paint(Graphics g, int x, int y, int w, int page) {
		if (text==null) return;
		if(textLength==0) return;
		if (page>=pageCount) {
			System.out.println("TextBox page over flow:"+(page+1)+"/"+pageCount);
			return;
		}
		// Each line is centred across the width, and the page's block of lines is centred
		// vertically in the height.
		for (int i=0; i<pageStarts[page+1]-pageStarts[page]; i++) {
			GameCanvas.font.drawText(g, text.substring(lineStarts[i+pageStarts[page]<<1], lineStarts[(i+pageStarts[page]<<1)+1]+1),
								x+(width>>1),
								y+(height-(pageStarts[page+1]-pageStarts[page])*(GameCanvas.font.charHeight+2)>>1)+i*(GameCanvas.font.charHeight+2), Graphics.HCENTER|Graphics.TOP);
		}
	}
	
	public int getTextHeight() {
		return totalLines * (GameCanvas.font.charHeight + 2);
	}
	
}
