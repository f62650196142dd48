/*
 * Shows a scrollable help page. The constructor renders the text once into a 255-pixel-tall image.
 * paint draws that image shifted up by scrollY above an OK label. keyPressed scrolls the page or
 * goes back to the canvas that opened it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HelpCanvas extends Canvas
{
  Image helpImage;
  Canvas returnTo;
  /**
   * Ends as the total drawn height, which bounds downward scrolling.
   */
  int textY=0;
  int scrollY=0;
  int viewWidth;
  int viewHeight;
  Font boldFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
  Font smallFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
  Font titleFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);

  public HelpCanvas(Canvas returnTo)
  {
  this.returnTo=returnTo;
  viewWidth=getWidth();
  viewHeight=getHeight();
  Graphics g;
  helpImage=Image.createImage(viewWidth,255);
  g=helpImage.getGraphics();
  String text=
"      mk help|\n\n"+
"Keyboard:\n"+
" \ue427  +     \ue426  -\n"+
" \ue429  *     \ue428  / %\n"+
" RSoft:| = , mode\n"+
" LSoft:| MR , help\n"+
" \ue407  M+\n"+
" \ue40b  C , CE , Exit\n"+
" Hold \ue40b  MC\n"+
" *|  Decimal point\n"+
" #|  +/-\n\n"+
"Side keys:\n"+
" +|  M+\n"+
" -|  M-\n"+
" Rec:| MC\n"+
" Play:|  MR\n\n"+
"Repeat operation:\n"+
" [5] [+] [2] [=]| 7\n [8] [=]| 10\n"+
"Use last result:\n"+
" [2] [+] [3] [=]| 5\n"+
" [1] [/] [=]| 0.2\n\n"+
"     (c) Sam Doe\n"+
" sam.doe@mail.example\n";
  int pos;
  // Each row ends at a newline; an empty row becomes a dotted rule 2 pixels high.
  while(text.length()>0)
  {
    int nlPos=text.indexOf('\n');
    if(nlPos==-1)
      break;
    String row=text.substring(0,nlPos);
    text=text.substring(nlPos+1);
    if(row.length()==0)
    {
      g.setStrokeStyle(Graphics.DOTTED);
      g.drawLine(0,textY,viewWidth,textY);
      textY+=2;
      continue;
    }
    int titleWidth=0;
    // Text before '|' is a title in bold; without '|', pos is -1 and substring(0) gives the whole
    // row.
    pos=row.indexOf('|');
    if(pos!=-1)
    {
      String title=row.substring(0,pos);
      g.setFont(titleFont);
      g.drawString(title,0,textY,Graphics.LEFT|Graphics.TOP);
      titleWidth=titleFont.stringWidth(title);
    }
    g.setFont(smallFont);
    g.drawString(row.substring(pos+1),titleWidth,textY,Graphics.LEFT|Graphics.TOP);
    textY+=10;
  }
    mk.display.setCurrent(this);
  }

  protected void paint(Graphics g)
 {
  g.setColor(0xffffff);
  g.fillRect(0,0,viewWidth,viewHeight);
  g.setColor(0);
  g.fillRect(viewWidth-45,viewHeight-13,45,13);
  g.setColor(0xffffff);
  g.setFont(boldFont);
  g.drawString("OK",viewWidth-23,viewHeight-12,Graphics.HCENTER|Graphics.TOP);
  // The clip keeps the page off the OK bar.
  g.setClip(0,0,viewWidth,viewHeight-15);
  g.drawImage(helpImage,0,-scrollY,Graphics.LEFT|Graphics.TOP);
 }
  /**
   * Holding a key keeps scrolling.
   */
  protected void keyRepeated(int key)
  {
    keyPressed(key);
  }
  protected void keyPressed(int key)
  {
    switch(key)
    {
    case -12:
    case -4:
      mk.display.setCurrent(returnTo);
      break;
    case -59:
      scrollY-=11;
      if(scrollY<0)
        scrollY=0;
      repaint();
      break;
    case -60:
      // Scrolling down stops once the bottom, plus a 30-pixel margin, is reached.
      if(scrollY<textY-viewHeight+30)
        scrollY+=11;
      repaint();
      break;
    }

  }
}
