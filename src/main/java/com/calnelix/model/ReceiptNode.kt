/*
 * A leaf receipt with no children, Serializable so it can pass through a Bundle. Equality and
 * hashing use photoPath alone, ignoring amount, shopName and notes.
 */
package com.calnelix.model

import java.io.Serializable

data class ReceiptNode(
    val amount: Double?,
    val shopName: String?,
    val notes: String?,
    val photoPath: String
) : Node, Serializable {

    override val children = emptyList<Node>()

    companion object {
        const val TYPE = "receipt"
    }

    override fun equals(other: Any?) = photoPath == (other as? ReceiptNode)?.photoPath

    override fun hashCode() = photoPath.hashCode()

}
