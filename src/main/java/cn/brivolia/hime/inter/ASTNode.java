package cn.brivolia.hime.inter;

import cn.brivolia.hime.lexer.Tag;
import cn.brivolia.hime.lexer.Token;
import cn.brivolia.hime.lexer.Word;

import java.util.ArrayList;
import java.util.List;

/**
 * 抽象语法树节点：tok 为节点的头，prev 为其子节点。求值时结果写回 tok
 */
public class ASTNode extends Token {

    /**
     * FUNCTION marks a call with no arguments, such as "(f)".
     */
    public enum AstTag {
        BASIC,
        FUNCTION
    }

    /**
     * The node that "()" stands for, and the starting node of every new SymbolList.
     */
    public static final ASTNode EMPTY = new ASTNode(Word.NIL);

    public Token tok;
    public AstTag tag = AstTag.BASIC;
    public final List<ASTNode> prev = new ArrayList<>();

    public ASTNode(Token tok) {
        super(Tag.AST);
        this.tok = tok;
    }

    public void add(ASTNode node) {
        prev.add(node);
    }

    public ASTNode get(int index) {
        return prev.get(index);
    }

    public int size() {
        return prev.size();
    }

    public void remove(ASTNode node) {
        prev.remove(node);
    }

    public void clear() {
        prev.clear();
    }

    /**
     * Deep copy, since evaluation writes its results into the nodes. EMPTY stays the one EMPTY.
     */
    public ASTNode copy() {
        if (this == EMPTY) {
            return EMPTY;
        }
        ASTNode node = new ASTNode(tok);
        node.tag = tag;
        for (ASTNode child : prev) {
            node.add(child.copy());
        }
        return node;
    }
}
