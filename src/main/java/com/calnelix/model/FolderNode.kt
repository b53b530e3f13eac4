/*
 * A folder holding child nodes; equality and hashing use id alone, ignoring name and children.
 */
package com.calnelix.model

import java.util.UUID

data class FolderNode(
    val id: UUID,
    val name: String,
    override val children: List<Node>
) : Node {
    companion object {
        const val TYPE = "folder"
    }

    override fun equals(other: Any?) = id == (other as? FolderNode)?.id

    override fun hashCode() = id.hashCode()

}
