/*
 * Evaluates ASTNode trees against scopes held in SymbolList frames, without recursion over the
 * tree. dataStack holds a frame per node under evaluation; a function argument that still has
 * children gets a frame pushed above, and when a frame's node is reduced to one token the frame is
 * popped and its parent is walked again from the start. copy() makes child evaluators linked
 * through father, along which isEnd and endToFalse look for the end flag. The add, remove, get and
 * contains methods act on head only.
 */
package cn.brivolia.hime.semantic;

import cn.brivolia.hime.exceptions.HimeParserException;
import cn.brivolia.hime.inter.ASTNode;
import cn.brivolia.hime.inter.Function;
import cn.brivolia.hime.inter.Module;
import cn.brivolia.hime.lexer.Tag;
import cn.brivolia.hime.lexer.Token;

import java.util.Deque;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * 语义分析构造，主要用于顶层数据的构造，实现语义分析
 */
public class Analysis {

    /**
     * Global scope; the no-argument constructor hands this field to each new head as its father.
     */
    public static final SymbolList overallData = new SymbolList(
            new ConcurrentHashMap<>(),
            new ConcurrentHashMap<>(),
            ASTNode.EMPTY,
            null,
            new Analysis()
    );

    /**
     * Frames under evaluation, top first; call() empties it, and the next call pushes head again.
     */
    public final Deque<SymbolList> dataStack = new LinkedBlockingDeque<>();
    public SymbolList head;
    public Analysis father;
    public boolean end;
    public boolean eval;

    public Analysis(SymbolList data) {
        this.head = data;
        this.dataStack.push(head);
        this.father = null;
        eval = false;
    }

    public Analysis() {
        this.head = new SymbolList(
                new ConcurrentHashMap<>(),
                new ConcurrentHashMap<>(),
                ASTNode.EMPTY,
                overallData,
                this
        );
        this.dataStack.push(head);
        this.father = null;
        eval = false;
    }

    /**
     * The copy's head takes this head as father in place of overallData, and an end flag set here
     * is seen by the copy's isEnd.
     */
    public Analysis copy() {
        Analysis temp = new Analysis();
        temp.head.setFather(head);
        temp.father = this;
        return temp;
    }

    public boolean isEnd() {
        Analysis analysis = this;
        while (analysis != null && !analysis.end) {
            analysis = analysis.father;
        }
        return analysis != null;
    }

    /**
     * Clears only the nearest set flag from this evaluator upward; flags further up stay set.
     */
    public void endToFalse() {
        Analysis analysis = this;
        while (analysis != null && !analysis.end) {
            analysis = analysis.father;
        }
        if (analysis != null) {
            analysis.end = false;
        }
    }

    void error() throws HimeParserException {
        throw new HimeParserException("SymbolList Eq Null!");
    }

    public void addModule(Module module) {
        head.addModule(module);
    }

    public void addFunction(Function function) {
        head.addFunction(function);
    }

    public void addVariable(String key, Token value) {
        head.addVariable(key, value);
    }

    public void removeModule(Module module) {
        head.removeModule(module);
    }

    public void removeFunction(Function function) {
        head.removeFunction(function);
    }

    public void removeVariable(String key) {
        head.removeVariable(key);
    }

    public Token getVariable(String name) {
        return head.getVariable(name);
    }

    public Function getFunction(String name) {
        return head.getFunction(name);
    }

    public Module getModule(String name) {
        return head.getModule(name);
    }

    public boolean containsVariable(String name) {
        return head.containsVariable(name);
    }

    public boolean containsFunction(String name) {
        return head.containsFunction(name);
    }

    public boolean containsModule(String name) {
        return head.containsModule(name);
    }

    /**
     * 节点公共方法（核心方法）
     *
     * @param ast 当前抽象句柄
     */
    public void call(ASTNode ast) throws HimeParserException {
        head.setAstNode(ast);
        loop:
        for (; ; ) {
            if (dataStack.isEmpty()) {
                dataStack.push(head);
            }
            SymbolList data = dataStack.peek();
            if (data == null) {
                error();
                return;
            }
            ast = data.getAstNode();
            Token tempToken = ast.tok;
            // Follows variable bindings until a name is unbound or bound to a Function: with x
            // bound to y and y to 5, the head x becomes 5.
            while (data.containsVariable(Objects.requireNonNull(tempToken).toString()) && !(data.getVariable(tempToken.toString()) instanceof Function)) {
                tempToken = data.getVariable(tempToken.toString());
            }
            ast.tok = tempToken;
            // In ((f) x) the first child (f) is evaluated in a copied evaluator, its result
            // becomes the head and the child is dropped, leaving that result applied to x.
            if (ast.tok.tag == Tag.STRUCTURE && ast.size() >= 1) {
                Analysis temp = copy();
                temp.call(ast.get(0));
                ast.tok = ast.get(0).tok;
                ast.remove(ast.get(0));
            }
            // Only an ID head bound to a function is called. Any other node is popped with its
            // token as the value, its children cleared as below.
            if (data.containsFunction(Objects.requireNonNull(ast.tok).toString()) && ast.tok.tag == Tag.ID) {
                Function func = data.getFunction(ast.tok.toString());
                assert func != null;
                func.analysis = this;
                // A keep function takes its arguments unevaluated.
                if (!func.keep) {
                    for (int i = 0; i < ast.size(); i++) {
                        ASTNode next = ast.get(i);
                        assert next.tok != null;
                        tempToken = next.tok;
                        // Also stops at a bound ASTNode, so code held in a variable is passed as
                        // it is.
                        while (data.containsVariable(tempToken.toString()) &&
                                !(data.getVariable(tempToken.toString()) instanceof Function) &&
                                !(data.getVariable(tempToken.toString()) instanceof ASTNode)) {
                            tempToken = data.getVariable(tempToken.toString());
                        }
                        next.tok = tempToken;
                        // A child marked FUNCTION, as (g), has no children; it is called with no
                        // arguments and its result stands as a plain value.
                        if (next.tag == ASTNode.AstTag.FUNCTION) {
                            Function function = data.getFunction(next.tok.toString());
                            assert function != null;
                            function.analysis = this;
                            next.tok = function.call(new Token[0]);
                            next.tag = ASTNode.AstTag.BASIC;
                        }
                        if (next.size() > 0) {
                            // 子节点需先求值，压栈后重新开始处理
                            dataStack.push(new SymbolList(
                                    new ConcurrentHashMap<>(),
                                    new ConcurrentHashMap<>(),
                                    next,
                                    data,
                                    this
                            ));
                            // Back on this frame the argument list is walked again; arguments
                            // already reduced have no children and are not pushed again.
                            continue loop;
                        }
                    }
                }
                Token[] tokens = new Token[func.keep ? 2 : ast.size()];
                if (func.keep) {
                    tokens[0] = ast;
                    // A keep function gets the node itself and a scope: this frame's list, or with
                    // eval set, that list's grandfather.
                    tokens[1] = eval ? Objects.requireNonNull(data.getFather()).getFather() : data;
                } else {
                    for (int i = 0; i < ast.size(); i++) {
                        tokens[i] = ast.get(i).tok;
                    }
                }
                // The result replaces the node's token, where the parent frame reads it as an
                // argument.
                ast.tok = func.call(tokens);
            }
            // With no children left the node counts as reduced when its parent frame walks it
            // again.
            ast.clear();
            dataStack.pop();
            if (dataStack.isEmpty()) {
                break;
            }
        }
    }
}
