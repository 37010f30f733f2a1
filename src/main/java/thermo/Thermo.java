/*
 * Starts the application by creating and showing the MainTh window.
 */
package thermo;

import javax.swing.JFrame;

public class Thermo {

    public static void main(String[] args){
        JFrame MainW = new  MainTh();
        MainW.setVisible(true);
    }
}
