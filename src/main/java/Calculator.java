/*
 * Runs a keypad calculator on a MIDP canvas and stores every number packed into a long. The
 * mantissa sits above bit 6, bit 5 (0x20) is the sign, and the low five bits count the digits
 * after the decimal point. Keys go through keyPressed to handleKey, which either edits the typed
 * value, stores an operator in pendingOp or runs evaluatePending. The arithmetic and the memory
 * keys use combine for adding and subtracting, and roundToDisplay fits each result to 12 digits.
 * paint decodes the value into the offscreen image, together with the labels and marks, and copies
 * that image to the screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Calculator extends Canvas
{
  /**
   * Whole-screen buffer; paint only redraws regions of it, so what the constructor draws outside
   * those regions stays.
   */
  Image offscreen;
  Graphics offscreenGraphics;
  Font boldFont;
  Font largeFont;
  Font smallFont;
  int screenWidth;
  int screenHeight;
  /**
   * Packed form, for example 12.5 is mantissa 125 with one decimal, that is (125<<6)|1.
   */
  long value=0;
  /**
   * First operand, saved when an operator key is taken.
   */
  long savedValue=0;
  long memory=0;  //sotr memory
  int pendingOp=0;  //staranie arith. operacii
  /**
   * lastOp and previousValue hold the last operator and second operand, so that = with nothing
   * pending repeats them.
   */
  int lastOp=0;
  long previousValue=0;
  /**
   * -1 means no result yet.
   */
  long lastResult=-1;
  /**
   * Counts processed keys; opKeyIndex takes its value at each operator, so keyCount==opKeyIndex+1
   * means the previous key was an operator.
   */
  int keyCount=1;
  int opKeyIndex=0; //Nomer klavishi operacii;
  int lastOpKey=0;
  boolean fixedDecimal=false;  //fixed decial
  /**
   * While true, the right soft keys toggle the decimal mode and Exit instead of = and C.
   */
  boolean atStart=true;
  boolean hasEntry=false;     // vvod
  boolean showClearEntry=false;  //otobrognie CE
  boolean hasError=false;
  /**
   * While true, paint leaves the number area blank.
   */
  boolean busy=false;
  boolean pointEntered=false;
  /**
   * Room for 12 digits, a point and a minus sign.
   */
  char[] digits=new char[14];
  int labelX;
  int anchorFlags;

  public Calculator()
  {
    screenWidth=getWidth();
    screenHeight=getHeight();
    boldFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
    largeFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_LARGE);
    smallFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
    offscreen=Image.createImage(screenWidth,screenHeight);
    offscreenGraphics=offscreen.getGraphics();
    offscreenGraphics.setColor(0);
    offscreenGraphics.fillRect(0,screenHeight-27,screenWidth,13);
    offscreenGraphics.setFont(boldFont);
    // Subtraction binds before >>, so this is (width-28)/4; labels are centred at labelX and
    // screenWidth-labelX.
    labelX=screenWidth-28>>2;
    anchorFlags=Graphics.HCENTER|Graphics.TOP;
    offscreenGraphics.drawString("M+",labelX,screenHeight-12,anchorFlags);
    try
    {
      offscreenGraphics.drawImage(Image.createImage("circle.png"),(screenWidth>>1)+1,screenHeight-26,anchorFlags);
    }
    catch(Exception ex)
    {
      System.out.println(ex.toString());
    }
    // display is a static set in mk's constructor before it creates this canvas.
    mk.display.setCurrent(this);
  }

  protected void paint(Graphics g)
  {
    // The soft-key labels change, so their places in the bar and below it are cleared first.
    offscreenGraphics.setColor(0);
    offscreenGraphics.fillRect(0,screenHeight-27,labelX<<1,13);
    offscreenGraphics.fillRect(screenWidth-(labelX<<1),screenHeight-27,labelX<<1,13);
    offscreenGraphics.setColor(0xffffff);
    offscreenGraphics.setFont(boldFont);
    String modeLabel=fixedDecimal?"  o.  ":"o.oo";
    offscreenGraphics.drawString(atStart?modeLabel:"   =   ",screenWidth-labelX,screenHeight-27,anchorFlags);
    String memLabel=memory==0?"Help":"  MR  ";
    // During entry the left key deletes a digit, so its label overrides MR and Help.
    if(hasEntry)
      memLabel="  \ue406  ";
    offscreenGraphics.drawString(memLabel,labelX,screenHeight-26,anchorFlags);
    // The colour is still white from above, so this blanks the number area.
    offscreenGraphics.fillRect(0,0,screenWidth,screenHeight-29);
    offscreenGraphics.fillRect(screenWidth-(labelX<<1),screenHeight-14,labelX<<1,14);
    offscreenGraphics.setColor(0);
    String ceLabel=showClearEntry?"  CE  ":"   C   ";
    offscreenGraphics.drawString(atStart?"Exit":ceLabel,screenWidth-labelX,screenHeight-12,anchorFlags);
    offscreenGraphics.setFont(smallFont);
    // roundToDisplay keeps the decimal count at 11 or less, so the shift is nonzero only when the
    // mantissa or sign is set.
    if((memory>>4)!=0)
      offscreenGraphics.drawChar('M',0,4,Graphics.LEFT|Graphics.TOP);
    offscreenGraphics.drawChar(" /*-+%".charAt(pendingOp),screenWidth-2,4,Graphics.RIGHT|Graphics.TOP);
    offscreenGraphics.setFont(largeFont);
    try
    {
      // Routes the error state to the catch, which draws Error.
      if(hasError)
        throw new Exception();
      if(!busy)
      {
        long mant=value>>6;
        long decimals=value&0x1f;
        int length=digits.length;
        // For 12.5 (mantissa 125, one decimal) this writes 5, then '.' and 2, then 1, filling from
        // the right; a whole number gets a trailing point, so 7 shows as "7.".
        do
        {
          if(decimals==0)
            digits[--length]='.';
          digits[--length]=(char)(mant%10+48);
          mant/=10;
        }while((--decimals)>=0 || mant>0);
        if((value&0x20)!=0)
          digits[--length]='-';
        offscreenGraphics.drawChars(digits,length,digits.length-length,screenWidth-2,20,Graphics.RIGHT|Graphics.TOP);
      }
    }
    catch(Exception e)
    {
      offscreenGraphics.drawString("Error",screenWidth-2,20,Graphics.RIGHT|Graphics.TOP);
    }
    g.drawImage(offscreen,0,0,Graphics.LEFT|Graphics.TOP);
  }

  protected void keyPressed(int key)
  {
    try
    {
      handleKey(key);
    }
    catch(Exception e)
    {
      hasError=true;
      showClearEntry=false;
      pendingOp = 0;
    }
    // After an error, only key -12 is processed until C clears it.
    repaint();
  }

  protected void keyRepeated(int key)
  {
    // Holding the C key sends -6, which clears memory.
    if(key==-12)
    keyPressed(-6);
  }

  void handleKey(int key) throws Exception
  {
    // Kept so that opening help leaves the start state unchanged.
    boolean wasAtStart=atStart;
    if(key!=-12)
    {
      if(hasError)
        return;
      if(key!=-4)
        atStart=false;
    }
    // Counts every key that gets past the error check.
    keyCount++;
    hasError=false;
    if(key>=KEY_NUM0 && key<=KEY_NUM9)
    {
      if(!hasEntry)
      {
        showClearEntry=true;
        hasEntry=true;
        value=0;
        pointEntered=false;
      }
      // 6400000000000 is 1e11 shifted by 6, so another digit is accepted only while the mantissa
      // has at most 11 digits.
      if (value<6400000000000L && value>-6399999999937L)
      {
        // Allows 2 decimals in fixed mode and 11 otherwise; a digit over the limit is ignored.
        if((value&0x1f)<(fixedDecimal?2:11))
        {
          // After the point, the decimal count rises before the digit is appended: 12, point, 5
          // gives mantissa 125 with 1 decimal.
          if(pointEntered)
            value++;
          value=((value>>6)*10+(key-KEY_NUM0))<<6|(value&0x3f);
          repaint();
          return;
        }
      }
    }
    else
    switch(key)
    {
    case KEY_STAR:
      if(!hasEntry)
      {
        showClearEntry=true;
        hasEntry=true;
        value=0;
      }
      pointEntered=true;
      return;
    case KEY_POUND:  //+/-  znak
      value^=0x20;
      return;
    case -63:
      pauseRepaint();
      value=roundToDisplay(memory);
      showClearEntry=true;
      break;
    case -1:
      if(hasEntry)
      {
        // Drops the last digit and, if there were decimals, one from the count; with no decimals
        // the pending point is dropped instead.
        value=(value>>6)/10<<6|(value&0x3f);
        if((value&0x1f)==0)
          pointEntered=false;
        else
          value--;
        // The sign bit is ignored, so an entry reduced to zero ends.
        if((value&(~0x20))==0)
        {
          hasEntry=false;
          return;
        }
        break;
      }
      pauseRepaint();
      if(memory!=0)
      {
        value=roundToDisplay(memory);
        showClearEntry=true;
        return;
      }
      atStart=wasAtStart;
      new HelpCanvas(this);
      break;
    case -61:  //    -  *  /  +
    case -60:
    case -59:
    case -62:
      // The previous key was not an operator, so a pending operation completes first: in 2+3* the
      // 5 becomes the saved operand.
      if(keyCount!=opKeyIndex+1)
      {
        pauseRepaint();
        if(pendingOp!=0)
          evaluatePending();
        savedValue=value=roundToDisplay(value);
      }
      else if(lastOpKey==-59 && key==lastOpKey)  //repeated / key switches to %
        key=-63;
      pointEntered=false;
      showClearEntry=false;
      hasEntry=false;
      // -59 gives 1, -60 gives 2, -61 gives 3, -62 gives 4 and -63 gives 5; lastOpKey then becomes
      // -63, so a third / returns to divide.
      pendingOp=-58-key;  //pendingOp = 1..5
      opKeyIndex=keyCount;
      lastOpKey=key;
      return;
    case -6:
      memory=0;
      return;
    case -13:  // M+
    case -11:
    case -14:  // M-
      hasEntry=false;
      try
      {
        // M- passes 3 to combine and the others pass 4; on overflow memory is cleared and the
        // rethrow makes keyPressed show Error.
        memory=roundToDisplay(combine(memory,value,key==-14?3:4));
        pauseRepaint();
        return;
      }
      catch(Exception e)
      {
        memory=0;
        throw e;
      }
    case -4:  //etoch =
      // In the start state this key toggles fixed mode and re-rounds the value.
      if(atStart)
      {
        fixedDecimal=!fixedDecimal;
        value=roundToDisplay(value);
      }
      else
      {
        pauseRepaint();
        evaluatePending();
      }
      pointEntered=false;
      showClearEntry=false;
      hasEntry=false;
      return;
    case -12:  //C , CE , Exit
      if(atStart)
      {
        mk.quit();
        return;
      }
      value=0;
      // With CE shown, only the entry is cleared; otherwise everything is reset to the start
      // state.
      if(!showClearEntry)
      {
        lastOp=pendingOp=0;
        previousValue=savedValue=0;
        value=roundToDisplay(0);
        lastResult=-1;
        atStart=true;
      }
      pointEntered=false;
      hasEntry=false;
      showClearEntry=false;
      return;
    }
  }

  void evaluatePending() throws Exception
  {
    if(pendingOp==0)  //operand ne zadan:1024 = =
    {
      // After 5+2=7, pressing 8 and = makes savedValue 8 and value 2, giving 10.
      pendingOp=lastOp;
      savedValue=value;
      value=previousValue;
    }
    // Right after an operator, = uses the last result: after 2+3=5, 1 / = computes 1/5, which is
    // 0.2.
    if(keyCount==opKeyIndex+1 && lastResult!=-1)
      value=lastResult;
    long result=savedValue,q,sm=savedValue>>6,vm=value>>6;
    int se=(int)(savedValue&0x1f),ve=(int)(value&0x1f);
    // For * and %, the operand with the longer mantissa drops a decimal, rounding, until the
    // product fits in the packed long; a product of integers that does not fit overflows.
    while((pendingOp==2 || pendingOp==5) && vm!=0 && sm>(Long.MAX_VALUE>>6)/vm)
    {
      if(se+ve==0)
        throw new Exception();
      // The operand with no decimals keeps its digits; otherwise the longer mantissa is shortened.
      if(ve==0 || se>0 && sm>vm)
      {
        sm=(sm+5)/10;
        se--;
      }
      else
      {
        vm=(vm+5)/10;
        ve--;
      }
    }
    switch(pendingOp)
    {
      case 1:  //delenie
        if(vm==0)
          throw new Exception();   //delit na nol'
        // For precision, the dividend is scaled to at least 1e16 or 16 decimals: 1/5 gives 1e16/5
        // = 2e15 with 16 decimals, which roundToDisplay reduces to 0.2.
        while(sm<10000000000000000L && se<16)
        {
          sm*=10;
          se++;
        }
        q=(sm/vm)<<6;
        int shift=se-ve;
        // A negative shift means the quotient has too few decimals, so it is multiplied up,
        // failing past 12 digits.
        for(;shift<0;shift++)
        {
          q*=10;
          if((q>>6)>=1000000000000L)
          throw new Exception();
        }
        // + binds before |, so the XOR sign bit plus the decimal count fill the low six bits.
        result=q|((savedValue^value)&32)+shift;
        break;
      case 2:  //umnozhenie
        result=sm*vm<<6|((savedValue^value)&32)+(se+ve);
      break;
      case 3:  // -
      case 4:  // +
        result=combine(savedValue,value,pendingOp);
      break;
      case 5:  // %
        // 200 % 50: the product 10000 scales to 1e16 with se 12, and /100 leaves 1e14 with 12
        // decimals, which is 100.
        q=sm*vm;
        while(q<10000000000000000L && se<16)
        {
          q*=10;
          se++;
        }
        result=(q/100)<<6|((savedValue^value)&32)+(se+ve); //podelit' na sto i vernut' razryad
      break;
    }
    // These are kept for repeating with = later.
    lastOp=pendingOp;
    previousValue=value;
    value=lastResult=roundToDisplay(result);
    pendingOp=0;
    savedValue=0;
  }

  long combine(long v1,long v2,int operation)
  {
    // Operation 3 subtracts and any other value adds. The operand with fewer decimals gains zeros
    // while below 1e14, and the other loses digits until the counts match: 1.5+2 turns 2 into 20,
    // then 15+20=35, giving 3.5.
    long MIN_MANTISS=100000000000000L,result,m1=v1>>6,m2=v2>>6;
    int e1=(int)(v1&0x1f),e2;
    if((e2=(int)(v2&0x1f))>=e1)
    {
      for(;e1<e2 && m1<MIN_MANTISS;e1++)
        m1*=10;
      for(;e1<e2;e2--)
        m2/=10;
    }
    else
    {
      for(;e2<e1 && m2<MIN_MANTISS;e2++)
        m2*=10;
      for(;e2<e1;e1--)
        m1/=10;
    }
    if((v1&32)!=0)
      m1=-m1;
    if((v2&32)!=0)
      m2=-m2;
    if(operation==3)
      m2=-m2;
    // Converts the signed sum back to magnitude plus sign bit.
    if((result=(m1+m2)<<6)<0)
      result=(-result)|32;
    return result|e1;
  }

  void pauseRepaint()
  {
    // The number area blanks for 40 ms before keyPressed repaints it, so each such key makes the
    // number blink.
    busy=true;
    repaint();
    serviceRepaints();
    try
    {
      Thread.sleep(40);
    }
    catch(Exception exc)
    {}
    busy=false;
  }

  long roundToDisplay(long v) throws Exception
  {
    long m=v>>6;
    int exp=(int)(v&0x1F),maxLength=fixedDecimal?2:11,maxExp=fixedDecimal?2:0;
    // Rounds half up while the mantissa has 13 or more digits or too many decimals; needing to
    // drop a whole digit is overflow.
    while(m>=1000000000000L || exp>maxLength)
    {
      if(exp<=0)
        throw new Exception();
      m=(m+5)/10;
      exp--;
    }
    // Strips trailing decimal zeros down to maxExp.
    while(exp>maxExp && m%10==0)
    {
      m=(m+5)/10;
      exp--;
    }
    // Fixed mode pads to two decimals: 3 becomes mantissa 300 with 2 decimals, shown as 3.00.
    while(exp<maxExp && m<100000000000L)
    {
      m *= 10;
      exp++;
    }
    // Zero keeps only its decimal count and loses any sign.
    if(m==0)
      return exp;
    else
      return m<<6|v&0x20|exp;
  }
}
