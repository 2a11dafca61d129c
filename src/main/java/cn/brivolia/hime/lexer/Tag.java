package cn.brivolia.hime.lexer;

/**
 * 用于描述词法分析器解析出来的 Token 文本的基本数据类型
 * <p>
 * TRUE           - 保留字                             <br>
 * FALSE          - 保留字                             <br>
 * LB             - 左括号作为解释器的分割符使用         <br>
 * RB             - 右括号作为解释器的分割符使用         <br>
 * ID             - 匹配除去关键字剩下所有的关键词 <br>
 * </p>
 *
 * @see Token
 */
public enum Tag {
    /**
     * STR tags string literals and ID any other bare word. Parser also accepts DA tokens as a list
     * head, like Words.
     */
    TRUE,
    FALSE,
    ELSE,
    NIL,
    LB,
    RB,
    ID,
    DA,
    NUM,
    REAL,
    SYMBOL_LIST,
    SOCKET,
    EXCHANGE,
    AST,
    HTTPSERVER,
    PROPERTIES,
    THREAD,
    STRUCTURE,
    FUNCTION,
    DRAW,
    SP,
    STR,
    ARRAY,
    LIBRARY
}
