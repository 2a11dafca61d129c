/*
 * Reads every token from a Lexer up front, then folds the parenthesised stream into ASTNode trees.
 * program() keeps a stack of open nodes: the token after each '(' heads a new node, other tokens
 * become children of the top node, and ')' closes it. Only top-level nodes are returned, in source
 * order.
 */
package cn.brivolia.hime.parser;

import cn.brivolia.hime.exceptions.HimeParserException;
import cn.brivolia.hime.inter.ASTNode;
import cn.brivolia.hime.lexer.Lexer;
import cn.brivolia.hime.lexer.Tag;
import cn.brivolia.hime.lexer.Token;
import cn.brivolia.hime.lexer.Word;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

/**
 * 词法分析器的解析与分析
 */
public class Parser {

    /**
     * All scanned tokens, SP included; program() may insert tokens into it.
     */
    private final List<Token> lexTokens;
    /**
     * One past the position of look, as move() increments after reading.
     */
    private int index = 0;

    public Parser(Lexer lex){
        lexTokens = new LinkedList<>();
        while (lex.state) {
            lexTokens.add(lex.scan());
        }
        move();
    }

    private Token look;

    void move() {
        look = lexTokens.get(index++);
    }

    void error(String s) throws HimeParserException {throw new HimeParserException(s);}

    public List<ASTNode> program() throws HimeParserException {
        List<ASTNode> asts = new ArrayList<>();
        Deque<ASTNode> astStack = new ArrayDeque<>();
        // -1 reads children; 1 means '(' came with no node open, so the head starts a top-level
        // tree; 2 means it came inside a node, so the head also becomes that node's child.
        int state = -1;
        while (index < lexTokens.size()) {
            if (state == 1) {
                // For '()' ASTNode.EMPTY is added to the open node and no new node is opened.
                if (look == Word.RB) {
                    ASTNode temp = ASTNode.EMPTY;
                    assert astStack.peek() != null;
                    astStack.peek().add(temp);
                    state = -1;
                    move();
                    continue;
                }
                if (look instanceof Word || look.tag == Tag.DA) {
                    if (look == Word.LB) {
                        // A '(' as head, as in ((f) x), becomes STRUCTURE SP ( f ) x: index steps
                        // back to the '(' and both tokens go before it, so the '(' is read again
                        // and opens the STRUCTURE node's first child.
                        index--;
                        lexTokens.add(index, Word.SP);
                        lexTokens.add(index, Word.STRUCTURE);
                        move();
                    }
                    ASTNode temp = new ASTNode(look);
                    astStack.push(temp);
                    asts.add(temp);
                    state = -1;
                } else {
                    error("nonstandard word error");
                }
            } else if (state == 2) {
                if (look == Word.RB) {
                    ASTNode temp = ASTNode.EMPTY;
                    assert astStack.peek() != null;
                    astStack.peek().add(temp);
                    state = -1;
                    move();
                    continue;
                }
                if (look instanceof Word || look.tag == Tag.DA) {
                    if (look == Word.LB) {
                        index--;
                        lexTokens.add(index, Word.SP);
                        lexTokens.add(index, Word.STRUCTURE);
                        move();
                    }
                    ASTNode temp = new ASTNode(look);
                    assert astStack.peek() != null;
                    astStack.peek().add(temp);
                    astStack.push(temp);
                    state = -1;
                } else {
                    error("nonstandard word error");
                }
            } else {
                if (look == Word.LB) {
                    state = astStack.isEmpty() ? 1 : 2;
                } else if (look == Word.RB) {
                    // index is one past ')', so index - 3 is two tokens before it; in (g) that is
                    // '(', and the node is marked FUNCTION, a call without arguments.
                    if (index >= 3 && lexTokens.get(index - 3) == Word.LB) {
                        assert astStack.peek() != null;
                        astStack.peek().tag = ASTNode.AstTag.FUNCTION;
                    }
                    if (!astStack.isEmpty()) {
                        astStack.pop();
                    } else {
                        error("separator mismatch error");
                    }
                } else if (look != Word.SP) {
                    if (!astStack.isEmpty()) {
                        astStack.peek().add(new ASTNode(look));
                    } else {
                        error("separator mismatch error");
                    }
                }
            }
            move();
        }
        return asts;
    }
}
