/*
 * Names the integer node types found on Verilog AST nodes, so the importing code can test a node's
 * getType() against a named constant instead of a bare number. Verilog.parseFile keeps only
 * top-level nodes of type LITERAL_module. VerilogToCallTree branches on PORTS, LITERAL_parameter,
 * MODULE_INST, LITERAL_input, LITERAL_output, PORT_CONNECTIONS and NAMED_PORT_CONNECTION as it
 * walks each module's children. Verilog.dump prints each node's type as a three-digit number in
 * brackets, and these values are how that output is read.
 */
package com.velvevik.orbit.verilog;

public interface VerilogTokenTypes
{
    // TOKEN DEFINITIONS

    public static final int EOF = 1;
    public static final int NULL_TREE_LOOKAHEAD = 3;
    /**
     * Verilog.parseFile passes each top-level node of this type to its module handler, and the
     * node's first child holds the module name; Verilog.dump prints such a node as [004] followed
     * by its text.
     */
    public static final int LITERAL_module = 4;
    public static final int LITERAL_macromodule = 5;
    public static final int SEMI = 6;
    public static final int LITERAL_endmodule = 7;
    public static final int LPAREN = 8;
    public static final int COMMA = 9;
    public static final int RPAREN = 10;
    public static final int DOT = 11;
    public static final int LCURLY = 12;
    public static final int RCURLY = 13;
    public static final int LBRACK = 14;
    public static final int COLON = 15;
    public static final int RBRACK = 16;
    public static final int LITERAL_primitive = 17;
    public static final int LITERAL_endprimitive = 18;
    public static final int LITERAL_initial = 19;
    public static final int ASSIGN = 20;
    /**
     * The values skip numbers here and elsewhere (20 is followed by 24), so a run of constants
     * cannot be treated as a contiguous range.
     */
    public static final int NUMBER = 24;
    public static final int LITERAL_table = 25;
    public static final int LITERAL_endtable = 26;
    public static final int LITERAL_task = 27;
    public static final int LITERAL_endtask = 28;
    public static final int LITERAL_function = 29;
    public static final int LITERAL_endfunction = 30;
    public static final int LITERAL_integer = 31;
    public static final int LITERAL_real = 32;
    /**
     * In VerilogToCallTree a node of this type is followed by siblings holding the parameter name,
     * then the =, then the value, and the name and value become a template property.
     */
    public static final int LITERAL_parameter = 33;
    /**
     * VerilogToCallTree reads the first child of a node of this type as a pin name and records its
     * direction as input; a node with no child is skipped.
     */
    public static final int LITERAL_input = 34;
    /**
     * Handled the same way as input, with the direction recorded as output.
     */
    public static final int LITERAL_output = 35;
    public static final int LITERAL_inout = 36;
    public static final int LITERAL_trireg = 37;
    public static final int LITERAL_wire = 38;
    public static final int LITERAL_tri = 39;
    public static final int LITERAL_wand = 42;
    public static final int LITERAL_triand = 43;
    public static final int LITERAL_wor = 46;
    public static final int LITERAL_trior = 47;
    public static final int LITERAL_scalared = 48;
    public static final int LITERAL_vectored = 49;
    public static final int LITERAL_reg = 50;
    public static final int LITERAL_time = 51;
    public static final int LITERAL_event = 52;
    public static final int LITERAL_assign = 53;
    public static final int LITERAL_defparam = 54;
    public static final int LITERAL_small = 55;
    public static final int LITERAL_medium = 56;
    public static final int LITERAL_large = 57;
    public static final int LITERAL_and = 66;
    public static final int LITERAL_nand = 67;
    public static final int LITERAL_or = 68;
    public static final int LITERAL_nor = 69;
    public static final int LITERAL_xor = 70;
    public static final int LITERAL_xnor = 71;
    public static final int LITERAL_buf = 72;
    public static final int LITERAL_not = 75;
    public static final int LITERAL_pulldown = 78;
    public static final int LITERAL_pullup = 79;
    public static final int LITERAL_nmos = 80;
    public static final int LITERAL_rnmos = 81;
    public static final int LITERAL_pmos = 82;
    public static final int LITERAL_rpmos = 83;
    public static final int LITERAL_cmos = 84;
    public static final int LITERAL_rcmos = 85;
    public static final int LITERAL_tran = 86;
    public static final int LITERAL_rtran = 87;
    public static final int POUND = 92;
    public static final int IDENTIFIER = 93;
    public static final int ESCAPED_IDENTIFIER = 94;
    public static final int LITERAL_always = 95;
    public static final int LE = 96;
    public static final int LITERAL_if = 97;
    public static final int LITERAL_else = 98;
    public static final int LITERAL_endcase = 99;
    public static final int LITERAL_case = 100;
    public static final int LITERAL_casez = 101;
    public static final int LITERAL_casex = 102;
    public static final int LITERAL_default = 103;
    public static final int LITERAL_forever = 104;
    public static final int LITERAL_repeat = 105;
    public static final int LITERAL_while = 106;
    public static final int LITERAL_for = 107;
    public static final int LITERAL_wait = 108;
    public static final int TRIGGER = 109;
    public static final int LITERAL_disable = 110;
    public static final int LITERAL_begin = 111;
    public static final int LITERAL_end = 112;
    public static final int LITERAL_fork = 113;
    public static final int LITERAL_join = 114;
    public static final int SYSTEM_TASK_NAME = 115;
    public static final int LITERAL_deassign = 116;
    public static final int LITERAL_force = 117;
    public static final int LITERAL_release = 118;
    public static final int LITERAL_specify = 119;
    public static final int LITERAL_endspecify = 120;
    public static final int LITERAL_specparam = 121;
    public static final int PPATH = 122;
    public static final int FPATH = 123;
    public static final int LITERAL_posedge = 132;
    public static final int LITERAL_negedge = 133;
    public static final int LITERAL_edge = 134;
    public static final int PLUS = 137;
    public static final int MINUS = 138;
    public static final int STRING = 139;
    public static final int DEFINE = 140;
    public static final int QUESTION = 141;
    public static final int LNOT = 142;
    public static final int BNOT = 143;
    public static final int BAND = 144;
    public static final int RNAND = 145;
    public static final int BOR = 146;
    public static final int RNOR = 147;
    public static final int BXOR = 148;
    public static final int RXNOR = 149;
    public static final int STAR = 150;
    public static final int DIV = 151;
    public static final int MOD = 152;
    public static final int EQUAL = 153;
    public static final int NOT_EQ = 154;
    public static final int EQ_CASE = 155;
    public static final int NOT_EQ_CASE = 156;
    public static final int LAND = 157;
    public static final int LOR = 158;
    public static final int LT_ = 159;
    public static final int GT = 160;
    public static final int GE = 161;
    public static final int BXNOR = 162;
    public static final int SR = 163;
    public static final int SL = 164;
    public static final int AT = 165;
    public static final int NET = 168;
    /**
     * The children of a node of this type are the module's port names, with comma tokens among
     * them; VerilogToCallTree drops the commas by comparing each child's text to a comma.
     */
    public static final int PORTS = 169;
    /**
     * VerilogToCallTree reads the first child as the instantiated template name and the next
     * sibling as the instance name; it reads connections only if the sibling after that has type
     * PORT_CONNECTIONS.
     */
    public static final int MODULE_INST = 170;
    public static final int PORT_CONNECTIONS = 171;
    /**
     * VerilogToCallTree.moduleInst skips connections of this type and records only the named ones.
     */
    public static final int PORT_CONNECTION = 172;
    /**
     * Only connections of this type are recorded. The child is the pin, and toFullString joins the
     * pin's first child and all its following siblings into the net text.
     */
    public static final int NAMED_PORT_CONNECTION = 173;
    public static final int VOCAB = 174;
    public static final int SIZED_NUMBER = 175;
    public static final int SIZE = 176;
    public static final int BASE = 177;
    public static final int SIZED_DIGIT = 178;
    public static final int UNSIZED_NUMBER = 179;
    public static final int DIGIT = 180;
    public static final int HEXDIGIT = 181;
    public static final int EXPONENT = 182;
    public static final int WS_ = 183;
    public static final int SL_COMMENT = 184;
    public static final int ML_COMMENT = 185;
}
