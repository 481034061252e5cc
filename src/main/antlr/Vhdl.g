// Structural VHDL (IEEE 1076-1993 subset): library and use clauses, entities with generics and
// ports, architectures with signal, constant and component declarations, component and entity
// instances with generic and port maps, concurrent signal assignments, and packages of
// components, constants and signals. VhdlTreeParser walks the tree and hands the DESIGN node to
// Vhdl.design.
//
// Token numbers come from VhdlParserTokenTypes.txt (importVocab), which lists the constants of
// VhdlParserTokenTypes.java (equal to VhdlTreeParserTokenTypes.java) one for one. ANTLR 2 reads
// that file from the directory Maven runs in, so it sits beside pom.xml. The three grammars share
// the exported vocabulary VhdlGrammarTokenTypes (same numbers), so the checked-in interfaces are
// not generated a second time.
//
// Tree shapes (what DefaultVhdlTreeHandler reads):
//   #(DESIGN unit...)                                  the units are siblings in source order
//   #(LIBRARY name "," name)
//   #(USE_LIBRARY ieee . std_logic_1164 . all)       one per name of a use clause
//   #(ENTITY name #(GENERIC ...)? #(PORT ...)?)
//   #(PORT a "," b c)                                  names of the ports; each name has the child
//                                                      #(INTERFACE_DECLARES mode? subtype... (:= value)?)
//   #(ARCHITECTURE name entity declaration... statement...)
//   #(COMPONENT name #(GENERIC ...)? #(PORT ...)?)
//   #(SIGNAL a "," b : subtype...) and #(CONSTANT c : subtype... := value...)
//   #(MODULE_INST component label PORT_CONNECTIONS #(GENERIC association...)?)
//   #(ENTITY_INST #(entity library? #(ARCHITECTURE name)?) label PORT_CONNECTIONS #(GENERIC ...)?)
//   #(PORT_CONNECTIONS #(NAMED_PORT_CONNECTION #(formal actual...)) | #(PORT_CONNECTION actual...) ...)
//   #(<= target... waveform...)
//   #(PACKAGE name item...) and #(PACKAGE_BODY name item...)
// Expressions, names and subtypes are flat token sequences: d ( 3 downto 0 ).

header {
package com.velvevik.orbit.vhdl;
}

class VhdlParser extends Parser;
options {
	importVocab = VhdlParser;
	exportVocab = VhdlGrammar;
	buildAST = true;
	k = 2;
	defaultErrorHandler = false;
}

{
	private AST makeInstance(AST inst, AST unit, AST label, AST portMap, AST genericMap) {
		if (portMap == null)
			portMap = astFactory.create(PORT_CONNECTIONS, "PORT_CONNECTIONS");
		return astFactory.make(new ASTArray(5).add(inst).add(unit).add(label).add(portMap).add(genericMap));
	}
}

design
	:	( design_unit )* EOF!
		{ ## = #( #[DESIGN,"DESIGN"], ## ); }
	;

design_unit
	:	library_clause
	|	use_clause
	|	entity_declaration
	|	architecture_body
	|	package_unit
	;

library_clause
	:	LIBRARY^ identifier ( COMMA identifier )* SEMI!
	;

use_clause
	:	USE! use_item ( COMMA! use_item )* SEMI!
	;

use_item
	:	identifier ( DOT ( identifier | ALL ) )+
		{ ## = #( #[USE_LIBRARY,"USE_LIBRARY"], ## ); }
	;

entity_declaration
	:	ENTITY^ identifier IS!
		( generic_clause )?
		( port_clause )?
		END! ( ENTITY! )? ( identifier! )? SEMI!
	;

generic_clause
	:	GENERIC^ LPAREN! interface_list RPAREN! SEMI!
	;

port_clause
	:	PORT^ LPAREN! interface_list RPAREN! SEMI!
	;

interface_list
	:	interface_declaration ( SEMI! interface_declaration )*
	;

// Every declared name gets its own copy of the mode, subtype and default value.
interface_declaration!
	:	( SIGNAL | CONSTANT )?
		ids:identifier_list COLON ( m:mode )? t:subtype_indication ( BUS )?
		( v:VARASGN e:expression )?
		{
			AST decl = #( #[INTERFACE_DECLARES,"INTERFACE_DECLARES"], #m, #t, #v, #e );
			for (AST n = #ids; n != null; n = n.getNextSibling())
				if (n.getType() != COMMA)
					n.setFirstChild(astFactory.dupTree(decl));
			## = #ids;
		}
	;

mode
	:	IN | OUT | INOUT | BUFFER | LINKAGE
	;

architecture_body
	:	ARCHITECTURE^ identifier OF! identifier IS!
		( block_declarative_item )*
		BEGIN!
		( concurrent_statement )*
		END! ( ARCHITECTURE! )? ( identifier! )? SEMI!
	;

block_declarative_item
	:	signal_declaration
	|	constant_declaration
	|	component_declaration
	;

package_unit
	:	PACKAGE^ identifier IS!
		( package_declarative_item )*
		END! ( PACKAGE! )? ( identifier! )? SEMI!
	|	p:PACKAGE^ BODY! { #p.setType(PACKAGE_BODY); } identifier IS!
		( package_declarative_item )*
		END! ( PACKAGE! BODY! )? ( identifier! )? SEMI!
	;

package_declarative_item
	:	signal_declaration
	|	constant_declaration
	|	component_declaration
	;

signal_declaration
	:	SIGNAL^ identifier_list COLON subtype_indication ( REGISTER | BUS )? ( VARASGN expression )? SEMI!
	;

constant_declaration
	:	CONSTANT^ identifier_list COLON subtype_indication ( VARASGN expression )? SEMI!
	;

component_declaration
	:	COMPONENT^ identifier ( IS! )?
		( generic_clause )?
		( port_clause )?
		END! COMPONENT! ( identifier! )? SEMI!
	;

concurrent_statement
	:	instantiation
	|	signal_assignment
	;

// A missing port map still gives an empty PORT_CONNECTIONS node.
instantiation!
	:	l:identifier COLON
		(	( COMPONENT )? c:identifier ( g:generic_map )? ( p:port_map )? SEMI
			{ ## = makeInstance(#[MODULE_INST,"MODULE_INST"], #c, #l, #p, #g); }
		|	ENTITY e:entity_name ( g2:generic_map )? ( p2:port_map )? SEMI
			{ ## = makeInstance(#[ENTITY_INST,"ENTITY_INST"], #e, #l, #p2, #g2); }
		)
	;

// work.adder(rtl) gives #(adder work #(ARCHITECTURE rtl))
entity_name!
	:	n:identifier ( DOT m:identifier )? ( LPAREN a:identifier RPAREN )?
		{
			AST entity = #m != null ? #m : #n;
			AST library = #m != null ? #n : null;
			AST arch = #a != null ? #( #[ARCHITECTURE,"ARCHITECTURE"], #a ) : null;
			## = astFactory.make(new ASTArray(3).add(entity).add(library).add(arch));
		}
	;

generic_map
	:	GENERIC^ MAP! LPAREN! association_list RPAREN!
	;

port_map
	:	PORT! MAP! LPAREN! association_list RPAREN!
		{ ## = #( #[PORT_CONNECTIONS,"PORT_CONNECTIONS"], ## ); }
	;

association_list
	:	association_element ( COMMA! association_element )*
	;

association_element!
	:	f:identifier ARROW a:actual
		{ ## = #( #[NAMED_PORT_CONNECTION,"NAMED_PORT_CONNECTION"], #(#f, #a) ); }
	|	b:actual
		{ ## = #( #[PORT_CONNECTION,"PORT_CONNECTION"], #b ); }
	;

actual
	:	OPEN
	|	expression
	;

signal_assignment
	:	name LE^ ( GUARDED )? conditional_waveforms SEMI!
	;

conditional_waveforms
	:	waveform ( WHEN expression ( ELSE conditional_waveforms )? )?
	;

waveform
	:	waveform_element ( COMMA waveform_element )*
	|	UNAFFECTED
	;

waveform_element
	:	expression ( AFTER expression )?
	;

subtype_indication
	:	name ( name )? ( RANGETOK expression ( ( TO | DOWNTO ) expression )? )?
	;

identifier_list
	:	identifier ( COMMA identifier )*
	;

identifier
	:	BASIC_IDENTIFIER
	|	EXTENDED_IDENTIFIER
	;

name
	:	identifier ( name_suffix )*
	;

name_suffix
	:	DOT ( identifier | ALL | CHARACTER_LITERAL | STRING_LITERAL )
	|	LPAREN element ( COMMA element )* RPAREN
	|	APOSTROPHE ( identifier | RANGETOK )
	;

// An index, a slice, a call argument or an aggregate element: 3, 7 downto 0, a => b, others => '0'
element
	:	choice ( BAR choice )* ( ARROW expression )?
	;

choice
	:	OTHERS
	|	expression ( ( TO | DOWNTO ) expression )?
	;

expression
	:	( unary_operator )* primary ( binary_operator ( unary_operator )* primary )*
	;

primary
	:	DECIMAL_LITERAL ( identifier )?
	|	BASED_LITERAL
	|	CHARACTER_LITERAL
	|	STRING_LITERAL
	|	BIT_STRING_LITERAL
	|	NULLTOK
	|	name
	|	LPAREN element ( COMMA element )* RPAREN
	;

unary_operator
	:	NOT | ABS | PLUS | MINUS
	;

binary_operator
	:	AND | OR | NAND | NOR | XOR | XNOR
	|	EQ | NEQ | LOWERTHAN | LE | GREATERTHAN | GE
	|	SLL | SRL | SLA | SRA | ROL | ROR
	|	PLUS | MINUS | AMPERSAND
	|	MUL | DIV | MOD | REM | DOUBLESTAR
	;


class VhdlTreeParser extends TreeParser;
options {
	exportVocab = VhdlGrammar;
	defaultErrorHandler = false;
}

parse
	:	#( d:DESIGN ( design_unit )* )
		{ Vhdl.design(this, d); }
	;

design_unit
	:	#( LIBRARY identifier ( COMMA identifier )* )
	|	#( USE_LIBRARY identifier ( DOT ( identifier | ALL ) )+ )
	|	#( ENTITY identifier ( generic_clause )? ( port_clause )? )
	|	#( ARCHITECTURE identifier identifier ( block_declarative_item )* ( concurrent_statement )* )
	|	#( PACKAGE identifier ( package_declarative_item )* )
	|	#( PACKAGE_BODY identifier ( package_declarative_item )* )
	;

generic_clause
	:	#( GENERIC ( interface_name | COMMA )+ )
	;

port_clause
	:	#( PORT ( interface_name | COMMA )+ )
	;

interface_name
	:	#( BASIC_IDENTIFIER interface_declares )
	|	#( EXTENDED_IDENTIFIER interface_declares )
	;

interface_declares
	:	#( INTERFACE_DECLARES ( . )+ )
	;

block_declarative_item
	:	#( SIGNAL ( . )+ )
	|	#( CONSTANT ( . )+ )
	|	component_declaration
	;

package_declarative_item
	:	block_declarative_item
	;

component_declaration
	:	#( COMPONENT identifier ( generic_clause )? ( port_clause )? )
	;

concurrent_statement
	:	#( MODULE_INST identifier identifier port_connections ( generic_map )? )
	|	#( ENTITY_INST entity_name identifier port_connections ( generic_map )? )
	|	#( LE ( . )+ )
	;

entity_name
	:	#( BASIC_IDENTIFIER ( identifier )? ( #( ARCHITECTURE identifier ) )? )
	|	#( EXTENDED_IDENTIFIER ( identifier )? ( #( ARCHITECTURE identifier ) )? )
	;

port_connections
	:	#( PORT_CONNECTIONS ( association )* )
	;

generic_map
	:	#( GENERIC ( association )+ )
	;

association
	:	#( NAMED_PORT_CONNECTION formal )
	|	#( PORT_CONNECTION ( . )+ )
	;

formal
	:	#( BASIC_IDENTIFIER ( . )+ )
	|	#( EXTENDED_IDENTIFIER ( . )+ )
	;

identifier
	:	BASIC_IDENTIFIER
	|	EXTENDED_IDENTIFIER
	;


class VhdlLexer extends Lexer;
options {
	exportVocab = VhdlGrammar;
	testLiterals = false;
	k = 2;
	caseSensitive = false;
	caseSensitiveLiterals = false;
	charVocabulary = '\u0003'..'\u00ff';
}

LPAREN		:	'(' ;
RPAREN		:	')' ;
LBRACKET	:	'[' ;
RBRACKET	:	']' ;
PLUS		:	'+' ;
MINUS		:	'-' ;
AMPERSAND	:	'&' ;
COMMA		:	',' ;
SEMI		:	';' ;
BAR			:	'|' ;
DOT			:	'.' ;

COLON
	:	':' ( '=' { $setType(VARASGN); } )?
	;

EQ
	:	'=' ( '>' { $setType(ARROW); } )?
	;

LOWERTHAN
	:	'<' ( '=' { $setType(LE); } | '>' { $setType(BOX); } )?
	;

GREATERTHAN
	:	'>' ( '=' { $setType(GE); } )?
	;

DIV
	:	'/' ( '=' { $setType(NEQ); } )?
	;

MUL
	:	'*' ( '*' { $setType(DOUBLESTAR); } )?
	;

// 'a' is a character literal; a lone ' starts an attribute (clk'event).
APOSTROPHE
	:	'\'' ( { LA(2) == '\'' }? . '\'' { $setType(CHARACTER_LITERAL); } )?
	;

STRING_LITERAL
	:	'"' ( "\"\"" | ~( '"' | '\n' | '\r' ) )* '"'
	;

// x"ff", b"0101" and o"17" are bit string literals.
BASIC_IDENTIFIER
options { testLiterals = true; }
	:	( 'b' | 'o' | 'x' ) '"' ( ~( '"' | '\n' | '\r' ) )* '"' { $setType(BIT_STRING_LITERAL); }
	|	'a'..'z' ( 'a'..'z' | '0'..'9' | '_' )*
	;

EXTENDED_IDENTIFIER
	:	'\\' ( "\\\\" | ~( '\\' | '\n' | '\r' ) )+ '\\'
	;

// 42, 1.5e3, 16#ff#
DECIMAL_LITERAL
	:	INTEGER
		(	'#' BASED_INTEGER ( '.' BASED_INTEGER )? '#' ( EXPONENT )? { $setType(BASED_LITERAL); }
		|	( '.' INTEGER )? ( EXPONENT )?
		)
	;

protected INTEGER
	:	'0'..'9' ( '0'..'9' | '_' )*
	;

protected BASED_INTEGER
	:	( '0'..'9' | 'a'..'z' | '_' )+
	;

protected EXPONENT
	:	'e' ( '+' | '-' )? INTEGER
	;

COMMENT
	:	"--" ( ~( '\n' | '\r' ) )*
		{ $setType(Token.SKIP); }
	;

SPACE
	:	( ' ' | '\f' )
		{ $setType(Token.SKIP); }
	;

TAB
	:	'\t'
		{ $setType(Token.SKIP); }
	;

NEWLINE
	:	'\n'
		{ newline(); $setType(Token.SKIP); }
	;

CR
	:	'\r' ( options { greedy = true; } : '\n' )?
		{ newline(); $setType(Token.SKIP); }
	;
