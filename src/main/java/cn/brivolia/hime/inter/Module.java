/*
 * Groups functions and variables under a dotted path; a subclass fills them in init from the
 * context. With the one-argument constructor the owner must call init later.
 */
package cn.brivolia.hime.inter;

import cn.brivolia.hime.api.scripting.HimeContext;
import cn.brivolia.hime.lexer.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 模块：一组函数与变量，由 require 按 path 引入
 */
public abstract class Module {
    public final String path;
    public final List<Function> functions = new ArrayList<>();
    public final Map<String, Token> variableMap = new HashMap<>();

    public Module(String path) {
        this.path = path;
    }

    /**
     * Runs init at once with the given context.
     */
    public Module(String path, HimeContext context) {
        // init runs inside the superclass constructor, before any subclass field initialisers, so
        // init cannot rely on them.
        this(path);
        init(context);
    }

    public void addFunction(Function function) {
        functions.add(function);
    }

    public abstract void init(HimeContext context);
}
