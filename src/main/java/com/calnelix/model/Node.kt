package com.calnelix.model

/**
 * Represents a generic node, which might be either a folder or a receipt.
 */
interface Node {
     /**
      * Empty for leaves such as receipts.
      */
     val children: List<Node>
}
