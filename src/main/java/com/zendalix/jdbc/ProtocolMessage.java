package com.zendalix.jdbc;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Vector;

/**
* Objects of this class represent messages between client and server.  The class function is
* broken into three sections.
*
* Constructors
*
* Accessors, which are used to extract parameters from MessageBlockBytes received from the server
*
* Mutators, which are used to append parameters to MessageBlock objects that will later be sent
* to the server.
*/
public class ProtocolMessage
  {
  protected short blockType;
  protected ArrayList messageBlocks;
  protected boolean extracted;
  /**
   * Index of the block that reads and writes currently use. It only moves forward.
   */
  protected int currentBlock;
  
  /**
   * Starts an outgoing message with block number 0 of the given type. Parameters are then added
   * through the mutators.
   */
  public ProtocolMessage(short blockType)
    {
    this.blockType = blockType;
    extracted = false;
    currentBlock = 0;
    messageBlocks = new ArrayList();
    messageBlocks.add(new MessageBlock(0, blockType));
    }

  /**
   * Builds a received message from its first block. Later blocks are added with append, and the
   * block type is taken from the first block.
   */
  public ProtocolMessage(byte[] bytes)
    {
    extracted = false;
    currentBlock = 0;
    messageBlocks = new ArrayList();
    messageBlocks.add(new MessageBlock(bytes));
    blockType=((MessageBlock)messageBlocks.get(0)).getBlockType();
    }
  
  public ProtocolMessage(MessageBlock mb)
    {
    extracted = false;
    currentBlock = 0;
    messageBlocks = new ArrayList();
    messageBlocks.add(mb);
    blockType = ((MessageBlock)messageBlocks.get(0)).getBlockType();
    }
  
  
//Receiving
  public boolean append(int sequenceNumber, byte[] buffer)
    {
    MessageBlock mb=new MessageBlock(buffer);
    
    messageBlocks.add(mb);
    
    return true;
    }
  
  public boolean extract()
    {
    return false;
    }
  
  /**
   * A number, or a value's length, never spans blocks: one that the current block has no room
   * left for was written at the start of the next block, so the read moves there. If no later
   * block exists, the message ended early and get() throws IndexOutOfBoundsException.
   */
  private void toBlockHolding(int size)
    {
    if(!((MessageBlock)messageBlocks.get(currentBlock)).holds(size))
      currentBlock++;
    }

  public short getParameter8()
    {
    toBlockHolding(1);
    return ((MessageBlock)messageBlocks.get(currentBlock)).getParameter8();
    }  

  public int getParameter16()
    {
    toBlockHolding(2);
    return ((MessageBlock)messageBlocks.get(currentBlock)).getParameter16();
    }
  public long getParameter32()
    {
    toBlockHolding(4);
    return ((MessageBlock)messageBlocks.get(currentBlock)).getParameter32();
    }
  
  public long getParameter64()
    {
    toBlockHolding(8);
    return ((MessageBlock)messageBlocks.get(currentBlock)).getParameter64();
    }

  /**
   * Strings may span blocks. The pieces are joined in block order while the current block still
   * reports string bytes remaining, and the joined bytes are decoded as UTF-8.
   */
  public String getParameter()
    {
    boolean endFlag = false;
    toBlockHolding(4);
    MessageBlock tmp = ((MessageBlock)messageBlocks.get(currentBlock));
    String result = tmp.getParameter();
    
    if(tmp.getStringBytesRemaining() > 0)
      endFlag = false;
    else
      endFlag = true;

    while(!endFlag)
      {
      currentBlock++;
      if(currentBlock < messageBlocks.size())
        {
        tmp = ((MessageBlock)messageBlocks.get(currentBlock));
        String str = tmp.getParameter();
        long remaining = tmp.getStringBytesRemaining();
        result += str;

        if(remaining <= 0)
          endFlag = true;
        }
      else
        endFlag = true;
      }
    return new String(result.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }
  
  /**
   * Fills the whole buffer from the current block and any later blocks. Each block's getParameter
   * returns the number of bytes still missing. For a 100-byte buffer where the block yields 60,
   * the next block is asked for the rest starting at offset 40.
   */
  public boolean getParameter(byte[] buffer)
    {
    boolean endFlag = false;
    long size = buffer.length;

    toBlockHolding(4);
    long value = ((MessageBlock)messageBlocks.get(currentBlock)).getParameter(buffer, 0);

    if(value > 0)
      endFlag = false;
    else
      endFlag = true;
    
    while(!endFlag)
      {
      // value is the number of bytes still missing, so continue after the ones already read
      long offset = size - value;
      currentBlock++;
      if(currentBlock < messageBlocks.size())
        {
        value = ((MessageBlock)messageBlocks.get(currentBlock)).getParameter(buffer, offset);
        if(value > 0)
          endFlag = false;
        else
          endFlag = true;
        }
      else
        endFlag = true;
      }
    // The result is true once no bytes are missing or the blocks run out, so a short read also
    // ends with true.
    return endFlag;
    }

  /**
   * Collects, in order, every block that holds part of a parameter of the given length, starting
   * at the current block. The read positions of the collected blocks are left at the start of
   * their pieces, except in the last block, where reading goes on after the parameter. The start
   * of the piece in that last block is returned.
   */
  public int getParameterAsList(long length, java.util.Vector list)
    {
    byte[] buffer=new byte[MessageBlock.MAX_MESSAGE_BLOCK_SIZE];
    
    boolean endFlag = false;

    long value = 0;
    
    MessageBlock mb;
    
    toBlockHolding(4);
    // read the parameter only to learn how much is left; the block's read position is restored
    mb = (MessageBlock)messageBlocks.get(currentBlock);
    int startIndex = mb.byteIndex;
    value = mb.getParameter(buffer, 0);
    mb.byteIndex = startIndex;
    
    while(!endFlag)
      {
      // The current block is always added before the loop checks whether more of the parameter
      // remains, so at least one block is collected.
      list.addElement(mb);
      currentBlock++;
      if(currentBlock < messageBlocks.size())
        {
        // A value of zero or less means this block finished the parameter, so the next block is
        // not collected.
        if(value <= 0)
          endFlag = true;


        if(!endFlag)
          {
          mb = (MessageBlock)messageBlocks.get(currentBlock);
          startIndex = mb.byteIndex;
          value = mb.getParameter(buffer, 0);
          mb.byteIndex = startIndex;
          }
        }
      else
        endFlag = true;
      }
    currentBlock--;
    mb.getParameter(buffer, 0);

     return startIndex;
    }
  
//Sending
  
  public boolean addParameter(byte[] value)
    {
    return addParameter(value, value.length);
    }

  /**
   * Writes size bytes of value, opening new blocks as each one fills. Each new block is numbered
   * by its position and carries this message's block type.
   */
  public boolean addParameter(byte[] value, long size)
    {
    boolean endFlag = false;
    
    long valueIndex = 0;

    // The remaining value is the count of bytes that did not fit. For size 100 with 70 written,
    // the next block starts at index 30.
    long remaining = ((MessageBlock)messageBlocks.get(currentBlock)).addParameter(value, valueIndex, size);

    if(remaining > 0)
      endFlag = false;
    else
      endFlag = true;

    while(!endFlag)
      {
      // continue with the bytes that did not fit into the previous block
      valueIndex = size - remaining;
      currentBlock++;
      
      MessageBlock tmp = new MessageBlock(currentBlock, blockType);
      messageBlocks.add(tmp);
      
      remaining = tmp.addParameter(value, valueIndex, size);
      if(remaining > 0)
        endFlag = false;
      else
        endFlag = true;
      }
    return endFlag;
    }

  /**
   * Numbers are never split across blocks. If the current block is full, the whole value goes into
   * a fresh block.
   */
  public boolean addParameter8(short value)
    {
    boolean ok = true;
    ok = ((MessageBlock)messageBlocks.get(currentBlock)).addParameter8(value);
    if(!ok)
      {
      currentBlock++;
      
      MessageBlock tmp = new MessageBlock(currentBlock, blockType);
      messageBlocks.add(tmp);
      ok = tmp.addParameter8(value);
      }
    return ok;
    }
  public boolean addParameter16(int value)
    {
    boolean ok = true;
    ok = ((MessageBlock)messageBlocks.get(currentBlock)).addParameter16(value);
    if(!ok)
      {
      currentBlock++;
      
      MessageBlock tmp = new MessageBlock(currentBlock, blockType);
      messageBlocks.add(tmp);
      ok = tmp.addParameter16(value);
      }
    return ok;
    }
  public boolean addParameter32(long value)
    {
    boolean ok = true;
    ok = ((MessageBlock)messageBlocks.get(currentBlock)).addParameter32(value);
    if(!ok)
      {
      currentBlock++;
      
      MessageBlock tmp = new MessageBlock(currentBlock, blockType);
      messageBlocks.add(tmp);
      ok = tmp.addParameter32(value);
      }
    return ok;
    }
  
  public boolean addParameter64(long value)
    {
    boolean ok = true;
    ok = ((MessageBlock)messageBlocks.get(currentBlock)).addParameter64(value);
    if(!ok)
      {
      currentBlock++;
      
      MessageBlock tmp = new MessageBlock(currentBlock, blockType);
      messageBlocks.add(tmp);
      ok = tmp.addParameter64(value);
      }
    return ok;
    }
  
  /**
   * The string is sent as UTF-8 bytes. Any encoding exception is reported as false rather than
   * thrown.
   */
  public boolean addParameter(String value)
    {
    boolean ok = true;
    try
      {
      ok = addParameter(value.getBytes("UTF-8"));
      }
    catch(Exception e)
      {
      ok = false;
      }
    return ok;
    }

  /**
   * Blocks go out in list order. Only the final block is flagged as last, and sending stops at the
   * first block that fails.
   */
  public boolean send(FMStream stream)
    {
    boolean ok = true;
    boolean last = false;
    // This local counter shadows the field, so sending leaves the read and write position
    // unchanged.
    int currentBlock = 0;
    

    while(ok && currentBlock < messageBlocks.size())
      {
      if(currentBlock == messageBlocks.size()-1)
        last = true;
      else
        last = false;

      ok = ((MessageBlock)messageBlocks.get(currentBlock)).send(stream, last);
      currentBlock++;
      }

    return ok;
    }
  
  public static MessageBlockBytes getBlock(FMStream inputStream)
    throws SQLException
    {
    return MessageBlock.getBlock(inputStream);
    }  

  
  }
