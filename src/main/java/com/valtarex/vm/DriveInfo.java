package com.valtarex.vm;

public class DriveInfo
{

  public final static int TYPE_CD = 2;
  final static byte REMOVABLE =0x01;  //media can be changed
  final static byte CD = 0x02;        //is a CD-ROM drive
  final static byte FLOPPY = 0x04;    //is a floppy drive
  final static byte SMARTCARD = 0x08; //is a SmartCard reader

  byte m_bDriveType = 0;
  byte m_bDriveStatus = 0;
  short m_sDriveCapabilities = 0;

  /**
   * Constructor - also initializes members
   * byType          drive type flags
   * byStatus        drive status
   * sCapabilities   drive specific capabilities
   */
  public DriveInfo(byte byType, byte byStatus, short sCapabilities)
  {
    m_bDriveType = byType;
    m_bDriveStatus = byStatus ;
    m_sDriveCapabilities = sCapabilities;
  }

  public byte getDriveType()
  {
    return m_bDriveType;
  }

  public byte getDriveStatus()
  {
    return m_bDriveStatus;
  }

  public short getDriveCapabilities()
  {
    return m_sDriveCapabilities;
  }
}
