/*
 * Shows a modal dialog in which the user types a chemical equation, styles it as they type, and
 * passes it to MainTh to be checked and solved. Each insert or removal in the text pane calls
 * DoChanges, which queues a pass that asks StyleFormel for one style code per character and
 * applies normal, subscript or superscript attributes. The Ok button stores the text in
 * MainTh.EqEntered, runs CheckEquation and then TryToSolve. On a result starting with "Solved" it
 * copies MainTh.CoeffInt into MainTh.EqnK and closes. Title, labels and messages are fields of
 * MainTh.Satz entries picked by MainTh.Sprooch.
 */
package thermo;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class EqnInjDlg extends JDialog {

    private JButton BvbOk = new JButton("Ok");
    private JLabel jLblHelp = new JLabel();
    private JLabel jLblExample = new JLabel();
    private JTextPane jEqnIn = new JTextPane();


  public EqnInjDlg() {
      int dy;
      // Button height and vertical spacing: twice the height of one 15-point Arial letter.
      dy = 2*MainTh.FontWH("Arial",15,"O").y;
      Font font;

    this.setModal(true);
    this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

    // With no layout manager, every component is placed by the setBounds calls at the end of the
    // constructor.
    getContentPane().setLayout(null);
    this.setResizable(false);

    jLblHelp.setForeground(Color.blue);
    jLblHelp.setFont(new Font("Arial", Font.PLAIN, 13));
    getContentPane().add(jLblHelp);

    jLblExample.setForeground(Color.blue);
    jLblExample.setFont(new Font("Arial", Font.PLAIN, 13));
    getContentPane().add(jLblExample);



      jEqnIn.setBorder(BorderFactory.createLoweredBevelBorder());
      font = new Font("Arial", Font.PLAIN, 24);
      jEqnIn.setFont(font);
      // Sized from font metrics, so the pane fits about sixty wide letters on one line of 24-point
      // text.
      jEqnIn.setBounds(10,10,10+10*MainTh.FontWH("Arial",24,"OOOOOO").x,2*MainTh.FontWH("Arial",24,"O").y);
      getContentPane().add(jEqnIn);

      jEqnIn.getDocument().addDocumentListener(
                    new DocumentListener() {
                        public void insertUpdate(DocumentEvent de) {DoChanges();}
                        public void removeUpdate(DocumentEvent de) {DoChanges();}
                        // Attribute changes made by DoChanges arrive here, so leaving this empty
                        // keeps restyling from triggering itself again.
                        public void changedUpdate(DocumentEvent de) {  }
                    });

     jEqnIn.addKeyListener(new KeyListener() {
        public void keyTyped(KeyEvent ke){
            // A typed '>' is replaced before it reaches the document, so the reaction arrow is
            // stored as the Unicode arrow character.
            if(ke.getKeyChar()=='>') ke.setKeyChar('\u2192');
        }
        public void keyPressed(KeyEvent ke) {}
        public void keyReleased(KeyEvent ke) {}
      });



      //----- $Ok ----------
      font = new Font("Arial", Font.PLAIN, 15);
      BvbOk.setFont(font);
      getContentPane().add(BvbOk);
      BvbOk.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent ae) {

              MainTh.EqEntered = jEqnIn.getText();
              String s = MainTh.CheckEquation(MainTh.EqEntered);
              // An empty result or "not found" lets solving go ahead; "not found" only shows a
              // notice first.
              if(s.equals("")||s.equals("not found")){
                if(s.equals("not found"))
                  JOptionPane.showMessageDialog(BvbOk,
                          MainTh.NthField(MainTh.Satz[29],",", MainTh.Sprooch+1),
                          "Info",
                          JOptionPane.INFORMATION_MESSAGE,
                          new ImageIcon(getClass().getResource("resources/InfoDlg.png")));

                String Result=MainTh.TryToSolve();
                // Any result whose first six characters are "Solved" counts as success, whichever
                // solver produced it.
                if(Result.substring(0,6).equals("Solved")){

                    // The first MainTh.NbOfVars solved coefficients are copied into MainTh.EqnK
                    // for the caller to read once the dialog closes.
                    for(int i=0;i<MainTh.NbOfVars;i++)MainTh.EqnK[i] = MainTh.CoeffInt[i];

                    if(Result.equals("Solved by BrutForce")){
                        s = "<html>"+MainTh.NthField(MainTh.Satz[6],",", MainTh.Sprooch+1)+"<br>"+
                             MainTh.NthField(MainTh.Satz[12],",", MainTh.Sprooch+1);
                        JOptionPane.showMessageDialog(BvbOk,
                                  s,
                                  "Info",
                                  JOptionPane.INFORMATION_MESSAGE,
                                  new ImageIcon(getClass().getResource("resources/InfoDlg.png")));
                    }

                    // Because the dialog is modal, disposing it returns control to the code that
                    // opened it.
                    setVisible(false);
                    dispose();
                    }
                else if(Result.equals("Sorry, can't resolve yet!"))
                        JOptionPane.showMessageDialog(BvbOk,
                                MainTh.NthField(MainTh.Satz[10],",", MainTh.Sprooch+1),
                                "Info",
                                JOptionPane.INFORMATION_MESSAGE,
                                new ImageIcon(getClass().getResource("resources/InfoDlg.png")));
                else{
                    JOptionPane.showMessageDialog(BvbOk,
                            Result,
                            "Info",
                            JOptionPane.INFORMATION_MESSAGE,
                            new ImageIcon(getClass().getResource("resources/InfoDlg.png")));
                        // After a failed solve, the stored equation is written back to the pane,
                        // which restyles it through the document listener.
                        jEqnIn.setText(MainTh.EqEntered);
                    }



              }
              else{
                  JOptionPane.showMessageDialog(BvbOk,
                          "<html>" + s,
                          "Info",
                          JOptionPane.INFORMATION_MESSAGE,
                          new ImageIcon(getClass().getResource("resources/InfoDlg.png")));
                  jEqnIn.setText(MainTh.EqEntered);
              }
          }//end actionPerformed
      });

      // Prefilling the pane fires insertUpdate, so an equation entered earlier is styled as soon
      // as the dialog opens.
      jEqnIn.setText(MainTh.EqEntered);
      this.setTitle(MainTh.NthField(MainTh.Satz[9],",", MainTh.Sprooch+1));


      // The window size is built from the insets plus the pane's bounds, with room below the pane
      // for the button and labels.
      Insets insets = getInsets();
      setSize(insets.left + 10 + jEqnIn.getBounds().x + jEqnIn.getBounds().width,
              insets.top + 5 + jEqnIn.getBounds().y + jEqnIn.getBounds().height+20+ 2*dy);
      
      // Button and labels are placed after setSize because their positions depend on the final
      // dialog size.
      BvbOk.setBounds((getSize().width-MainTh.FontWH("Arial",15,"OOOOOOOOO").x)/2,
              (getSize().height-dy-jEqnIn.getBounds().y+jEqnIn.getBounds().height)/2,
              MainTh.FontWH("Arial",15,"OOOOOOOOOO").x,dy);
      jLblHelp.setBounds(
              jEqnIn.getBounds().x + jEqnIn.getBounds().width-5*MainTh.FontWH("Arial",13,"OOOOOO").x,
              (getSize().height - 4*MainTh.FontWH("Arial",13,"O").y-
                  jEqnIn.getBounds().y+ jEqnIn.getBounds().height)/2
              ,10+5*MainTh.FontWH("Arial",13,"OOOOOO").x,4*MainTh.FontWH("Arial",13,"O").y);
      jLblHelp.setText(MainTh.NthField(MainTh.Satz[11],",", MainTh.Sprooch + 1));
      jLblExample.setBounds(
              insets.left+10,
              jLblHelp.getBounds().y
              ,10+5*MainTh.FontWH("Arial",13,"OOOOOO").x,4*MainTh.FontWH("Arial",13,"O").y);
      
      // The example equation is written with '>', the same arrow form the key listener produces.
      jLblExample.setText("<html><b>" + MainTh.NthField(MainTh.Satz[8],",", MainTh.Sprooch + 1) +
              MainTh.HTMLFormel("HCl(g)+H2O(l)>H3O^+(aq)+Cl^-(aq)"));

  } // end constructor


  /**
   * Restyles every character in the pane from the code string that StyleFormel returns.
   */
  public void DoChanges(){

    Runnable DoChanges = new Runnable() {
      public void run() {

        StyledDocument d = jEqnIn.getStyledDocument();

        SimpleAttributeSet Normal = new SimpleAttributeSet();

        SimpleAttributeSet Subscript = new SimpleAttributeSet();
        StyleConstants.setSubscript(Subscript, true);

        SimpleAttributeSet Superscript = new SimpleAttributeSet();
        StyleConstants.setSuperscript(Superscript, true);


        String s="";
        try {
          s = StyleFormel(d.getText(0,d.getLength()),"Style");
        } catch (BadLocationException ex) {
          Logger.getLogger(EqnInjDlg.class.getName()).log(Level.SEVERE, null, ex);
        }
        for(int j=0;j<s.length();j++){
          // Codes map to attributes: '0' normal, '1' subscript, '2' superscript; replace=true
          // drops any earlier style.
          if(s.substring(j,j+1).equals("0"))d.setCharacterAttributes(j,j+1,Normal,true);
          if(s.substring(j,j+1).equals("1"))d.setCharacterAttributes(j,j+1,Subscript,true);
          if(s.substring(j,j+1).equals("2"))d.setCharacterAttributes(j,j+1,Superscript,true);
        }
      }
    };
    // Deferred with invokeLater because Swing does not let a document be changed from inside its
    // own listener notification.
    SwingUtilities.invokeLater(DoChanges);
  }

  /**
   * Returns one code per input character, 0 normal, 1 subscript, 2 superscript, when waat is
   * "Style"; the input characters when waat is "Text"; otherwise an empty string.
   */
  public static String StyleFormel(String Plattformel, String waat)
  {
    /* Possible Chars in Plattformel:
    0123456789Hlar()^+-(s)-(g)-(aq)-(l) >(-(aq) ohne eckige Klammern) */

    String InFormel = "   " + Plattformel + "   ";
    // Three spaces of padding on each side keep the i-3 and i+1 lookups inside the arrays.
    int[] Style = new int[InFormel.length()];
    int i;
    String[] Chars= new String[InFormel.length()];

    for(i=0;i<InFormel.length()-1;i++){
        Chars[i]=InFormel.substring(i,i+1);
        Style[i]=0;
    }
    for(i=3;i<InFormel.length()-3;i++){
       // Digits: "H2O" gives "010", because '2' follows a letter; in "2H2" the leading '2' follows
       // a space, so it stays 0 as a coefficient.
       if(MainTh.IsInt(Chars[i])){
          if(Chars[i-1].equals(".")){   //rau/wasserfrei
              Style[i-1]=2;
              // After a dot, the dot is raised and a digit right after it is skipped, so it stays
              // normal.
              if(MainTh.IsInt(Chars[i+1]))i++;
          }
          else if((!Chars[i-1].equals(" "))&&
                  (!Chars[i-1].equals("-"))&&(!Chars[i-1].equals("+"))){
             // 0 oder alles vor 1. Zahl (IsInt)
             if(MainTh.IsInt(Chars[i-1])){
                // A digit after a digit copies the subscript only when the first digit was styled,
                // so "H12" gives "011" while a coefficient "12" stays "00".
                if (Style[i-1]!=0)Style[i]=1;
             }  // Vor Subscript 1. Zahl 1
             else Style[i]=1;
          }
       }
       else if((Chars[i].equals("+")||Chars[i].equals("-"))&&(!Chars[i-1].equals(" "))){  //wg. (s) ( l)
          // A sign after a letter or '^' is raised unless the next character is one of the listed
          // letters or '>'; for "Cl-" the '-' becomes 2.
          if((Chars[i-1].equals(")")==false)&&(MainTh.IsInt(Chars[i-1])==false)){
             String s1=Chars[i+1];
             if((!s1.equals("A"))&&(!s1.equals("G"))&&((!s1.equals("I"))||!Chars[i].equals("-"))
                     &&(!s1.equals(">"))&&(!s1.equals("m"))&&(!s1.equals("S")))Style[i]=2;
          }
          else{if(!Chars[i-1].equals(")")){
            //HON+
                  String s1=Chars[i-3]+Chars[i-2];
                  // A sign after a digit raises both, as in "Fe3+", unless the two characters
                  // before the digit match a listed group, as in "SO4-".
                  if((s1.equals("CO")==false)&&(s1.equals("SO")==false)&&(s1.equals("PO")==false)&&(s1.equals("rO")==false)&&(s1.equals("lO")==false)
                  &&(s1.equals("IO")==false)&&(s1.equals("nO")==false)&&(s1.equals("NO")==false)&&(s1.equals("NH")==false))
                  {Style[i-1]=2;Style[i]=2;}
                  else{
                     // For a listed group, the digit stays a subscript when it follows O or H and
                     // only the sign is raised, so "SO4-" gives "0012".
                     if((Chars[i-2].equals("O")==false)&&(Chars[i-2].equals("H")==false)){
                        Style[i-1]=2;Style[i]=2;
                      }
                      else Style[i]=2;
                  }

          }
       }
     }
    }
     //for debug: in label ausgeben
     String s1="";
    for(i=3;i<InFormel.length()-3;i++)
       s1=s1+Style[i];
     s1="";
    // Only the padded middle is returned, so the result lines up index by index with the original
    // text.
    if(waat.equals("Style")){
       for(i=3;i<InFormel.length()-3;i++)
           s1=s1+Style[i];
     }
    if(waat.equals("Text")){
       for(i=3;i<InFormel.length()-3;i++)
           s1=s1+Chars[i];
     }
    return s1;
  }

}
