/*
 * Walks ANTLR 2 AST sibling chains: nodeAndFollowingSiblings streams a node and then each next
 * sibling, and the other helpers build on it to join the nodes' text, find the first node of a
 * given type, or stream a node's children. Null input gives an empty stream, string or Optional.
 */
package com.velvevik.orbit.verilog;

import antlr.collections.AST;

import com.velvevik.acl.AStream;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class Antlr2Util {
	public static Stream<AST> nodeAndFollowingSiblings(AST node) {
		if(node==null) return Stream.empty();
		
		AtomicReference<AST> next=new AtomicReference<>(node);
		// The two lambdas share the cursor: getAndUpdate hands out the current node and moves to
		// its next sibling, so the stream ends once getNextSibling returns null.
		return AStream.of(()->next.get()!=null, ()->next.getAndUpdate(AST::getNextSibling));
	}
	
	public static String nodeAndFollowingSiblingsToString(AST node) {
		if(node==null) return "";
		
		return nodeAndFollowingSiblings(node).map(AST::toString).collect(Collectors.joining());
	}
	
	public static Optional<AST> nodeOrFollowingSiblingOfType(AST node, int type) {
		if(node==null) return Optional.empty();
		
		return nodeAndFollowingSiblings(node).filter(n->n.getType()==type).findFirst();
	}
	
	public static Optional<AST> nodeOrFollowingSiblingOfType(AST node, int... types) {
		if(node==null) return Optional.empty();
		
		return nodeAndFollowingSiblings(node).filter(n->IntStream.of(types).anyMatch(t->t==n.getType())).findFirst();
	}
	
	public static Stream<AST> children(AST node) {
		if(node==null) return Stream.empty();
		
		return nodeAndFollowingSiblings(node.getFirstChild());
	}
	
	private Antlr2Util() {}
}
