/*
 * A chunk of a knowledge record: the segment row id, the entity number, the record id as
 * knowledge id, its text and type, group, sequence, record name and extended content.
 */
package kd.bos.gptas.api.vector;

import java.io.Serializable;

/**
 * Mutable bean passed between the vector store and search results.
 * KnowledgeVectorStorePlugin.toStoreRow reads only id, knowledgeId, groupId, content and
 * chunkType. toVectorResults fills those from a store hit, then overwrites content and fills
 * knowledgeName, chunkSeq and extendContent from the matching segment row when one is found. The
 * entity id always comes from the caller, not from the store.
 */
public class Chunk implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String entityId;
    private Long knowledgeId;
    private String content;
    private String chunkType;
    private Long groupId;
    /**
     * Primitive int, so it stays 0 when no segment row matched a hit. 0 therefore does not tell a
     * missing row apart from a real sequence of 0.
     */
    private int chunkSeq;
    /**
     * Null unless a segment row was found for the chunk.
     */
    private String knowledgeName;
    private String extendContent;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public Long getKnowledgeId() {
        return knowledgeId;
    }

    public void setKnowledgeId(Long knowledgeId) {
        this.knowledgeId = knowledgeId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getChunkType() {
        return chunkType;
    }

    public void setChunkType(String chunkType) {
        this.chunkType = chunkType;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public int getChunkSeq() {
        return chunkSeq;
    }

    public void setChunkSeq(int chunkSeq) {
        this.chunkSeq = chunkSeq;
    }

    public String getKnowledgeName() {
        return knowledgeName;
    }

    public void setKnowledgeName(String knowledgeName) {
        this.knowledgeName = knowledgeName;
    }

    public String getExtendContent() {
        return extendContent;
    }

    public void setExtendContent(String extendContent) {
        this.extendContent = extendContent;
    }
}
