// Structural Verilog (IEEE 1364-1995 subset): modules with port lists, input/output/inout and net
// declarations with ranges, parameters, continuous assigns and module instances with ordered or
// named connections.
//
// Token numbers come from VerilogTokenTypes.txt (importVocab), which lists the constants of
// VerilogTokenTypes.java one for one; the importers compare node types with those constants.
// ANTLR 2 reads that file from the directory Maven runs in, so it sits beside pom.xml.
// ANTLR writes the exported vocabulary as VerilogGrammarTokenTypes (same numbers), so the
// checked-in VerilogTokenTypes is not generated a second time.
//
// Tree shapes (what Verilog, VerilogToDbProcessor and VerilogToCallTree read):
//   module         #("module" name PORTS item*)                  top-level nodes are siblings
//   port list      #(PORTS name "," name ...)                    present even without a list
//   declaration    #("input"|"output"|"inout" [ msb : lsb ] name "," name ...)
//   net            #(NET "wire" [ msb : lsb ] name "," name ...)
//   parameter      "parameter" name = value ;                     flat module children
//   assign         "assign" lhs = rhs ;                           flat module children
//   instance       #(MODULE_INST module instance PORT_CONNECTIONS [#("#" value ...)])
//   ordered        #(PORT_CONNECTIONS #(PORT_CONNECTION expr...) ...)
//   named          #(PORT_CONNECTIONS #(NAMED_PORT_CONNECTION #(pin expr...)) ...)
// Expressions are flat token sequences: d [ 3 : 0 ] or { a , b [ 1 ] }.

header {
package com.velvevik.orbit.verilog;
}

class VerilogParser extends Parser;
options {
	importVocab = Verilog;
	exportVocab = VerilogGrammar;
	buildAST = true;
	k = 2;
	defaultErrorHandler = false;
}

parse
	:	( module_declaration )* EOF!
	;

module_declaration
	:	( "module"^ | "macromodule"^ ) identifier port_list SEMI!
		( module_item )*
		"endmodule"!
	;

port_list
	:	( LPAREN! ( identifier ( COMMA identifier )* )? RPAREN! )?
		{ ## = #( #[PORTS,"PORTS"], ## ); }
	;

module_item
	:	port_declaration
	|	net_declaration
	|	parameter_declaration
	|	continuous_assign
	|	module_instantiation
	;

port_declaration
	:	( "input"^ | "output"^ | "inout"^ ) ( range )? identifier_list SEMI!
	;

net_declaration
	:	net_type ( range )? identifier_list SEMI!
		{ ## = #( #[NET,"NET"], ## ); }
	;

net_type
	:	"wire" | "tri" | "tri1" | "supply0" | "wand" | "triand" | "tri0" | "supply1"
	|	"wor" | "trior" | "trireg"
	;

parameter_declaration
	:	"parameter" param_assignment ( COMMA param_assignment )* SEMI
	;

param_assignment
	:	identifier ASSIGN expression
	;

continuous_assign
	:	"assign" net_assignment ( COMMA net_assignment )* SEMI
	;

net_assignment
	:	lvalue ASSIGN expression
	;

lvalue
	:	identifier ( bit_select )?
	|	concatenation
	;

module_instantiation!
	:	m:identifier ( p:parameter_value_assignment )?
		i:module_instance[#m, #p] { ## = #i; }
		( COMMA j:module_instance[#m, #p] { ## = #(null, ##, #j); } )*
		SEMI
	;

// Every instance of a statement gets its own copy of the module name and parameter values.
module_instance![AST module, AST params]
	:	n:identifier LPAREN c:port_connections RPAREN
		{ ## = #( #[MODULE_INST,"MODULE_INST"], astFactory.dup(module), #n, #c, astFactory.dupTree(params) ); }
	;

parameter_value_assignment
	:	POUND^ LPAREN! expression ( COMMA! expression )* RPAREN!
	;

// An empty list "()" gives one PORT_CONNECTION without children.
port_connections
	:	(	named_port_connection ( COMMA! named_port_connection )*
		|	ordered_port_connection ( COMMA! ordered_port_connection )*
		)
		{ ## = #( #[PORT_CONNECTIONS,"PORT_CONNECTIONS"], ## ); }
	;

ordered_port_connection
	:	( expression )?
		{ ## = #( #[PORT_CONNECTION,"PORT_CONNECTION"], ## ); }
	;

named_port_connection!
	:	DOT p:identifier LPAREN ( e:expression )? RPAREN
		{ ## = #( #[NAMED_PORT_CONNECTION,"NAMED_PORT_CONNECTION"], #(#p, #e) ); }
	;

range
	:	LBRACK expression COLON expression RBRACK
	;

bit_select
	:	LBRACK expression ( COLON expression )? RBRACK
	;

identifier_list
	:	identifier ( COMMA identifier )*
	;

identifier
	:	IDENTIFIER
	|	ESCAPED_IDENTIFIER
	;

expression
	:	term ( binary_operator term )* ( QUESTION expression COLON expression )?
	;

term
	:	( unary_operator )* primary
	;

primary
	:	NUMBER
	|	STRING
	|	identifier ( bit_select )?
	|	concatenation
	|	LPAREN expression RPAREN
	;

// {a, b} and the replication {2{a}}
concatenation
	:	LCURLY expression
		(	LCURLY expression ( COMMA expression )* RCURLY
		|	( COMMA expression )*
		)
		RCURLY
	;

unary_operator
	:	PLUS | MINUS | LNOT | BNOT | BAND | RNAND | BOR | RNOR | BXOR | RXNOR | BXNOR
	;

binary_operator
	:	PLUS | MINUS | STAR | DIV | MOD | EQUAL | NOT_EQ | EQ_CASE | NOT_EQ_CASE | LAND | LOR
	|	LT_ | LE | GT | GE | BAND | BOR | BXOR | BXNOR | RXNOR | SR | SL
	;


class VerilogLexer extends Lexer;
options {
	exportVocab = VerilogGrammar;
	testLiterals = false;
	k = 3;
	charVocabulary = '\u0003'..'\u00ff';
}

{
	/** Directives that do not change the netlist; their whole line is skipped. */
	private static final java.util.Set<String> IGNORED_DIRECTIVES = new java.util.HashSet<String>(java.util.Arrays.asList(
			"`timescale", "`celldefine", "`endcelldefine", "`default_nettype", "`resetall"));
}

SEMI	:	';' ;
LPAREN	:	'(' ;
RPAREN	:	')' ;
COMMA	:	',' ;
DOT		:	'.' ;
LCURLY	:	'{' ;
RCURLY	:	'}' ;
LBRACK	:	'[' ;
RBRACK	:	']' ;
COLON	:	':' ;
POUND	:	'#' ;
QUESTION:	'?' ;
PLUS	:	'+' ;
MINUS	:	'-' ;
STAR	:	'*' ;
MOD		:	'%' ;

DIV		:	'/' ;

ASSIGN
	:	'=' ( '=' { $setType(EQUAL); } ( '=' { $setType(EQ_CASE); } )? )?
	;

LNOT
	:	'!' ( '=' { $setType(NOT_EQ); } ( '=' { $setType(NOT_EQ_CASE); } )? )?
	;

BNOT
	:	'~' ( '&' { $setType(RNAND); } | '|' { $setType(RNOR); } | '^' { $setType(RXNOR); } )?
	;

BXOR
	:	'^' ( '~' { $setType(BXNOR); } )?
	;

BAND
	:	'&' ( '&' { $setType(LAND); } )?
	;

BOR
	:	'|' ( '|' { $setType(LOR); } )?
	;

LT_
	:	'<' ( '=' { $setType(LE); } | '<' { $setType(SL); } )?
	;

GT
	:	'>' ( '=' { $setType(GE); } | '>' { $setType(SR); } )?
	;

STRING
	:	'"' ( '\\' ~( '\n' | '\r' ) | ~( '"' | '\\' | '\n' | '\r' ) )* '"'
	;

IDENTIFIER
options { testLiterals = true; }
	:	( 'a'..'z' | 'A'..'Z' | '_' ) ( 'a'..'z' | 'A'..'Z' | '_' | '0'..'9' | '$' )*
	;

// The name keeps its leading backslash; the white space that ends it is not part of it.
ESCAPED_IDENTIFIER
	:	'\\' ( ~( ' ' | '\t' | '\f' | '\n' | '\r' ) )+
	;

// 12, 1.5, 2e3, 8'hff, 'b0, 4'sd3
NUMBER
	:	SIZE
		(	BASE ( SIZED_DIGIT )+
		|	( '.' UNSIZED_NUMBER )? ( EXPONENT )?
		)
	|	BASE ( SIZED_DIGIT )+
	;

protected SIZE
	:	DIGIT ( DIGIT | '_' )*
	;

protected UNSIZED_NUMBER
	:	DIGIT ( DIGIT | '_' )*
	;

protected BASE
	:	'\'' ( 's' | 'S' )? ( 'd' | 'D' | 'h' | 'H' | 'o' | 'O' | 'b' | 'B' )
	;

protected SIZED_DIGIT
	:	DIGIT | HEXDIGIT | 'x' | 'X' | 'z' | 'Z' | '?' | '_'
	;

protected DIGIT
	:	'0'..'9'
	;

protected HEXDIGIT
	:	'a'..'f' | 'A'..'F'
	;

protected EXPONENT
	:	( 'e' | 'E' ) ( '+' | '-' )? DIGIT ( DIGIT | '_' )*
	;

// Compiler directives. Those in IGNORED_DIRECTIVES are skipped with the rest of their line;
// any other (`define, `include, macro uses) stays a DEFINE token, which the parser rejects.
DEFINE
	:	'`' ( 'a'..'z' | 'A'..'Z' | '_' ) ( 'a'..'z' | 'A'..'Z' | '_' | '0'..'9' )*
		{
			if (IGNORED_DIRECTIVES.contains($getText)) {
				while (LA(1) != '\n' && LA(1) != '\r' && LA(1) != EOF_CHAR)
					consume();
				$setType(Token.SKIP);
			}
		}
	;

WS_
	:	(	' '
		|	'\t'
		|	'\f'
		|	'\r' ( options { greedy = true; } : '\n' )? { newline(); }
		|	'\n' { newline(); }
		)
		{ $setType(Token.SKIP); }
	;

SL_COMMENT
	:	"//" ( ~( '\n' | '\r' ) )*
		{ $setType(Token.SKIP); }
	;

ML_COMMENT
	:	"/*"
		(	options { generateAmbigWarnings = false; }
		:	{ LA(2) != '/' }? '*'
		|	'\r' '\n' { newline(); }
		|	'\r' { newline(); }
		|	'\n' { newline(); }
		|	~( '*' | '\n' | '\r' )
		)*
		"*/"
		{ $setType(Token.SKIP); }
	;
