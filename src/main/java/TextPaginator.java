/*
 * Lays out a string as lines and fixed-height pages for a fixed-width font, then draws one page at
 * a time. setText walks the text once. It measures every character as Fonts.font.charWidth, wraps
 * words at spaces and treats "/n" or "/N" as a forced break, calling breakLine to record each
 * line's bounds and each page's first line. setSize, and the constructor through it, derive the
 * line width and lines per page and rerun the layout on any text already set. drawPage and
 * getTotalHeight only read the arrays that layout filled.
 */
import javax.microedition.lcdui.Graphics;

public class TextPaginator
{
  private String text;
  private int textLength;
  int width;
  int height;
  private int linesPerPage;
  private int lineWidth;
  private int pageCount;
  /**
   * Cumulative line numbers: entry p is the index of the first line of page p, and entry p + 1
   * marks where that page ends.
   */
  private int[] pageStarts;
  /**
   * Pairs per line: entry 2k is the first character of line k and entry 2k + 1 its last character,
   * inclusive.
   */
  private int[] lineBounds;
  private int currentLineWidth;
  private int wordLength;
  private int wordWidth;
  private int charIndex;
  private int lineCount;
  private int totalLines;
  private int lineBoundIndex;
  private int pageStartIndex;

  public TextPaginator()
  {
    setSize(24, 22);
  }

  public void clear()
  {
    this.text = null;
    this.pageStarts = null;
    this.lineBounds = null;
  }

  private void computeLayout()
  {
    this.lineWidth = (this.width - 4);
    // Each line takes lineHeight + 2 pixels; with the default height 22 and a line height of 8,
    // (22 - 2) / 10 gives 2 lines per page.
    this.linesPerPage = ((this.height - 2) / (Fonts.font.lineHeight + 2));

    if (this.text != null)
      setText(this.text);
  }

  /**
   * Closes the current line at charIndex and opens the next one at charIndex + 1; paragraph 1
   * pulls the end back two characters. For "ab/nc" charIndex sits on 'n' (3), so the line ends at
   * 1 ('b') and the next starts at 4 ('c').
   */
  private void breakLine(int paragraph)
  {
    this.lineCount += 1;
    this.currentLineWidth = 0;

    // for an explicit "/n" break, the two marker characters are left out of the line
    this.lineBounds[(++this.lineBoundIndex)] = (this.charIndex - (paragraph << 1));
    this.lineBounds[(++this.lineBoundIndex)] = (this.charIndex + 1);

    // A full page stores the running line total as the next page's first line.
    if (this.lineCount == this.linesPerPage)
    {
      this.pageCount += 1;
      this.totalLines += this.lineCount;

      this.pageStarts[(++this.pageStartIndex)] = this.totalLines;
      this.lineCount = 0;
    }
  }

  public void setText(String text) {
    this.text = text;
    this.textLength = this.text.length();

    if (this.textLength == 0)
    {
      this.pageCount = 0;
      this.totalLines = 0;
      return;
    }this.pageStarts = new int[this.textLength + 1];
    this.lineBounds = new int[this.textLength << 1];

    this.charIndex = 0;
    this.wordLength = 0;
    this.wordWidth = 0;
    this.currentLineWidth = 0;
    this.lineCount = 0;
    this.totalLines = 0;
    this.lineBoundIndex = (this.pageStartIndex = 0);

    this.pageStarts[this.pageStartIndex] = 0;
    this.lineBounds[this.lineBoundIndex] = 0;

    this.pageCount = 0;
    while (this.charIndex < this.textLength)
    {
      String s = text.substring(this.charIndex, this.charIndex + 1);

      if ((s.equals(" ")) || (s.equals("/")))
      {
        if (s.equals("/"))
        {
          this.charIndex += 1;
          if (this.charIndex < this.textLength)
          {
            s = text.substring(this.charIndex, this.charIndex + 1);
            if ((s.equals("n")) | (s.equals("N")))
            {
              // A "/n" at the very end steps back onto '/', so the final line stops before the
              // marker.
              if (this.charIndex == this.textLength - 1)
              {
                this.charIndex -= 1;
                break;
              }
              breakLine(1);
            }
            else
            {
              // Any other '/' is measured as an ordinary one-character-wide glyph.
              this.charIndex -= 1;
              this.currentLineWidth += Fonts.font.charWidth;
              if (this.currentLineWidth >= this.lineWidth)
              {
                if (this.currentLineWidth > this.lineWidth)
                {
                  this.charIndex -= 1;
                }
                breakLine(0);
              }
            }
            this.charIndex += 1;
          }
        }
        else
        {
          this.currentLineWidth += Fonts.font.charWidth * s.length();

          if (this.currentLineWidth >= this.lineWidth)
          {
            // An exact fit keeps the space on the current line; an overflow steps back so the
            // break falls before the space, and the space is read again on the new line.
            if (this.currentLineWidth > this.lineWidth)
            {
              this.charIndex -= 1;
            }
            breakLine(0);
          }

          this.charIndex += 1;
        }
      }
      else
      {
        this.wordLength = 1;
        while ((this.charIndex + this.wordLength < this.textLength) && (!text.substring(this.charIndex + this.wordLength, this.charIndex + this.wordLength + 1).equals(" ")) && (!text.substring(this.charIndex + this.wordLength, this.charIndex + this.wordLength + 1).equals("/")))
        {
          this.wordLength += 1;
        }
        this.wordWidth = (Fonts.font.charWidth * this.wordLength);

        // A word wider than a whole line is split character by character instead of moved.
        if (this.wordWidth > this.lineWidth)
        {
          for (int i = 0; i < this.wordLength; i++)
          {
            s = text.substring(this.charIndex, this.charIndex + 1);
            this.wordWidth = (Fonts.font.charWidth * s.length());
            if (this.currentLineWidth + this.wordWidth > this.lineWidth)
            {
              this.charIndex -= 1;
              breakLine(0);
              this.charIndex += 1;
              this.currentLineWidth = this.wordWidth;
            }
            else
            {
              this.currentLineWidth += this.wordWidth;
            }
            this.charIndex += 1;
          }
        }
        else if (this.currentLineWidth + this.wordWidth > this.lineWidth)
        {
          // Stepping back one character makes the line end just before the word, so the whole word
          // starts the next line.
          this.charIndex -= 1;

          breakLine(0);

          this.charIndex += this.wordLength + 1;
          this.currentLineWidth = this.wordWidth;
        }
        else
        {
          this.charIndex += this.wordLength;
          this.currentLineWidth += this.wordWidth;
        }
      }
    }

    // Text after the last full page counts as one more page, and its unfinished line is added to
    // the total.
    if ((this.lineCount != 0) || (this.currentLineWidth != 0))
    {
      this.pageCount += 1;
      this.totalLines += this.lineCount + 1;

      this.lineBounds[(++this.lineBoundIndex)] = (this.charIndex - 1);
      this.pageStarts[(++this.pageStartIndex)] = this.totalLines;
    }
  }

  public static int measureWidth(String s)
  {
    return s.length() * Fonts.font.charWidth;
  }

  public static int getLineHeight()
  {
    return Fonts.font.lineHeight;
  }

  public void setSize(int width, int height)
  {
    this.width = width;
    this.height = height;
    computeLayout();
  }

  public int getPageCount()
  {
    // Reports at least one page, even before any text has been laid out.
    return Math.max(1, this.pageCount);
  }

  /**
   * Lines are centred horizontally on x + width / 2 and the block is centred vertically. With a
   * height of 22 and 2 lines of 10 pixels each, drawing starts at y + 1.
   */
  public void drawPage(Graphics g, int x, int y, int w, int pageNumber)
  {
    if (this.text == null)
    {
      return;
    }
    if (this.textLength == 0)
    {
      return;
    }

    if (pageNumber >= this.pageCount)
    {
      System.out.println("TextBox page over flow:" + (pageNumber + 1) + "/" + this.pageCount);
    }
    else
      for (int i = 0; i < this.pageStarts[(pageNumber + 1)] - this.pageStarts[pageNumber]; i++)
        Fonts.font.drawString(g, this.text.substring(this.lineBounds[((i + this.pageStarts[pageNumber] << 1) + 0)], this.lineBounds[((i + this.pageStarts[pageNumber] << 1) + 1)] + 1), x + (this.width >> 1), y + (this.height - (this.pageStarts[(pageNumber + 1)] - this.pageStarts[pageNumber]) * (Fonts.font.lineHeight + 2) >> 1) + i * (Fonts.font.lineHeight + 2), Graphics.TOP | Graphics.HCENTER);
  }

  public int getTotalHeight()
  {
    // Covers every laid-out line at lineHeight + 2 pixels each, across all pages.
    return this.totalLines * (Fonts.font.lineHeight + 2);
  }
}
