/*
 * Holds the fixed data and working state for reading an expression: two IntLists built with an
 * argument of 20, a nine-character symbol string, a nine-by-nine byte table, and the expression
 * text with a position and length for scanning it. Both constructors build identical lists and
 * tables. Only the second also stores a GameCanvas in game, which stays null after the no-argument
 * constructor.
 */
package unnamed;

public final class ExpressionParser {
    public ExpressionParser() {
        operands = new IntList(20);
        operators = new IntList(20);
        operatorSymbols = new String("><=&|!()#");
        precedenceTable = (new byte[][] {
            new byte[] {
                62, 62, 62, 62, 62, 60, 60, 62, 62
            }, new byte[] {
                62, 62, 62, 62, 62, 60, 60, 62, 62
            }, new byte[] {
                60, 60, 62, 60, 60, 60, 60, 62, 62
            }, new byte[] {
                60, 60, 62, 62, 62, 60, 60, 62, 62
            }, new byte[] {
                60, 60, 62, 62, 62, 60, 60, 62, 62
            }, new byte[] {
                62, 62, 62, 62, 62, 62, 60, 62, 62
            }, new byte[] {
                60, 60, 60, 60, 60, 60, 60, 61, 69
            }, new byte[] {
                62, 62, 62, 62, 62, 62, 69, 62, 62
            }, new byte[] {
                60, 60, 60, 60, 60, 60, 60, 69, 61
            }
        });
    }

    public ExpressionParser(GameCanvas canvas) {
        operands = new IntList(20);
        operators = new IntList(20);
        operatorSymbols = new String("><=&|!()#");
        precedenceTable = (new byte[][] {
            new byte[] {
                62, 62, 62, 62, 62, 60, 60, 62, 62
            }, new byte[] {
                62, 62, 62, 62, 62, 60, 60, 62, 62
            }, new byte[] {
                60, 60, 62, 60, 60, 60, 60, 62, 62
            }, new byte[] {
                60, 60, 62, 62, 62, 60, 60, 62, 62
            }, new byte[] {
                60, 60, 62, 62, 62, 60, 60, 62, 62
            }, new byte[] {
                62, 62, 62, 62, 62, 62, 60, 62, 62
            }, new byte[] {
                60, 60, 60, 60, 60, 60, 60, 61, 69
            }, new byte[] {
                62, 62, 62, 62, 62, 62, 69, 62, 62
            }, new byte[] {
                60, 60, 60, 60, 60, 60, 60, 69, 61
            }
        });
        game = canvas;
    }

    IntList operands;

    IntList operators;

    final String operatorSymbols;

    /**
     * Each of the nine rows has nine entries, the same count as operatorSymbols has characters.
     */
    final byte precedenceTable[][];

    public GameCanvas game;

    String expression;

    /**
     * Neither constructor sets this, so it starts at 0.
     */
    int position;

    /**
     * Neither constructor sets this, so it starts at 0; expression likewise starts null.
     */
    int length;
}
