/*
 * Static helpers for empty or blank string checks, CSV conversion, file extensions and Swing font
 * and error-dialog handling. toArray builds on toCollection, which splits one CSV line with
 * CSVTokenizer, and the two toCsv overloads go the other way through CSVLine. showErrorDialog
 * relies on setAllFont, which pushes DEFAULT_FONT or a given font down a component tree. The
 * DEFAULT_FONT field, read by the one-argument setAllFont, is the only shared state.
 */
package com.taltetia.iron;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Toolkit;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import jp.ac.wakhok.tomoharu.csv.CSVLine;
import jp.ac.wakhok.tomoharu.csv.CSVTokenizer;

import org.apache.commons.lang.StringUtils;

public final class Ut {

    /**
     * Not final, so reassigning it changes the font used by setAllFont(Container) and by
     * showErrorDialog.
     */
    public static Font DEFAULT_FONT = new Font("Dialog", Font.PLAIN, 12);

    private Ut() {
        super();
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isBlank(String value) {
        // Unlike isEmpty, a whitespace-only string such as "  " counts as blank, because trim
        // strips it to length 0.
        return value == null || value.trim().length() == 0;
    }

    public static String[] toArray(String csv) {
        Collection list = toCollection(csv);
        return (String[]) list.toArray(new String[list.size()]);
    }

    public static Collection toCollection(String csv) {
        List list = new ArrayList();
        // A null input yields an empty list rather than an exception, so toArray(null) returns an
        // empty array.
        if (csv == null) {
            return list;
        }

        CSVTokenizer st = new CSVTokenizer(csv);
        while (st.hasMoreTokens()) {
            list.add(st.nextToken());
        }
        return list;
    }

    public static String toCsv(String[] src) {
        if (src == null) {
            // A null array or any null element fails the whole conversion, so no partial line is
            // returned.
            throw new RuntimeException("Null value.");
        }
        CSVLine line = new CSVLine();
        for (int i = 0; i < src.length; i++) {
            if (src[i] == null) {
                throw new RuntimeException("Null value included.");
            }
            line.addItem(src[i]);
        }
        return line.getLine();
    }

    public static String toCsv(Collection src) {
        if (src == null) {
            throw new RuntimeException("Null value.");
        }

        CSVLine line = new CSVLine();
        Iterator itr = src.iterator();
        while (itr.hasNext()) {
            Object obj = itr.next();
            if (obj == null) {
                throw new RuntimeException("Null value included.");
            }
            // Elements that are not Strings are rejected rather than converted with toString.
            if (!(obj instanceof String)) {
                throw new RuntimeException("Illegal Object type.(Not String)");
            }
            line.addItem((String) obj);
        }
        return line.getLine();
    }

    public static String replace(String text, String searchText,
            String replaceText) {
        return StringUtils.replace(text, searchText, replaceText);
    }

    public static String getFileExtension(File f) {
        if (f == null)
            return null;
        return getFileExtension_sub(f.getName());
    }

    private static String getFileExtension_sub(String fileName) {
        if (isBlank(fileName))
            return null;
        int p = fileName.lastIndexOf('.');
        // A dot at index 0 (".profile") or at the end ("a.") gives null; for "Report.TXT" p is 6,
        // so the result is "txt".
        if (p <= 0 || p >= fileName.length() - 1) {
            return null;
        }
        return fileName.substring(p + 1).toLowerCase();
    }

    public static void setAllFont(Container container) { 
        setAllFont(container, DEFAULT_FONT); 
    } 

    public static void setAllFont(Container container, Font font) { 
        // Only descendants get the font, not the container passed in; each child that is itself a
        // Container is visited recursively.
        for (int x = 0; x < container.getComponentCount(); x++) {
            Component component = container.getComponent(x);
            component.setFont(font); 
            if (component instanceof Container) {
                setAllFont((Container) component, font); 
            }
        }
    } 

    public static void showErrorDialog(Component c, String message) {
        Toolkit.getDefaultToolkit().beep();
        JOptionPane optionPane = new JOptionPane(
                message,
                JOptionPane.ERROR_MESSAGE,
                JOptionPane.DEFAULT_OPTION);
        JDialog dialog = optionPane.createDialog(c, "Error");
        dialog.setContentPane(optionPane);
        // Fonts are set before pack so that pack sizes the dialog for the chosen font.
        setAllFont(dialog);
        dialog.pack();
        // The dialog from createDialog is modal, so this call blocks until the user closes it; it
        // is then hidden and disposed to release its native resources.
        dialog.setVisible(true);
        dialog.setVisible(false);
        dialog.dispose();
    }  
}
