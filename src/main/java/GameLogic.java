public class GameLogic {

   private static Galaxian game =null;
   public static final byte[] RAM = new byte[0x8000];
   public static int eventCount = 0;
   static final int[] SCALE_TABLE = {
      15, 13, 12, 10, 9, 7, 6, 4
   };
   // Helper fields (replacing static locals/registers)
   private static int fillAddr;
   public static int explosionFrame = 1;
   private static int[] curRow;
   private static int rowIndex;
   private static int[] otherRow;
   private static int otherIndex;
   private static int[][] spriteRows = new int[8][32];
   private static int acc, fReg, count, temp;  // 1-byte registers
   private static int ptrHi, ptrLo;  // 16-bit pointer
   private static int addrHi, addrLo; // 16-bit address/temp registers
   private static int drawPtr, drawBase;  // tile and sprite write pointers
   private static int altH, altI, altJ, altK, altL, altM; // alternate set
   private static int[] tileCodes = {
      0x3D1, 0x3D2, 0x3D3, 0x3D4, 0x3D5, 0x3D6, 0x197, 0x196,
      0x195, 0x194, 0x193, 0x192, 0x011, 0x012, 0x013, 0x014,
      0x015, 0x016, 0x257, 0x256, 0x255, 0x254, 0x253, 0x252,
      0x3D1, 0x3D2, 0x3D3, 0x3D4, 0x3D5, 0x3D6, 0x197, 0x196,
      0x195, 0x194, 0x193, 0x192, 0x011, 0x012, 0x013, 0x014,
      0x015, 0x016, 0x257, 0x256, 0x255, 0x254, 0x253, 0x252,
      0x3D1, 0x3D2, 0x3D3, 0x3D4, 0x3D5, 0x3D6, 0x197, 0x196,
      0x195, 0x194, 0x193, 0x192, 0x011, 0x012, 0x013, 0x014,
      0x015, 0x016, 0x257, 0x256, 0x255, 0x254, 0x253, 0x252,
      0x3D1, 0x3D2, 0x3D3, 0x3D4, 0x3D5, 0x3D6, 0x197, 0x196,
      0x195, 0x194, 0x193, 0x192, 0x011, 0x012, 0x013, 0x014,
      0x015, 0x016, 0x257, 0x256, 0x255, 0x254, 0x253, 0x252,
      0x3D1, 0x3D2, 0x3D3, 0x3D4, 0x3D5, 0x3D6, 0x197, 0x196,
      0x195, 0x194, 0x193, 0x192, 0x011, 0x012, 0x013, 0x014,
      0x015, 0x016, 0x257, 0x256, 0x255, 0x254, 0x253, 0x252,
      0x3D1, 0x3D2, 0x3D3, 0x3D4, 0x3D5, 0x3D6, 0x197, 0x196,
      0x015, 0x016, 0x257, 0x256, 0x255, 0x254, 0x253, 0x252,
      0x3D1, 0x3D2, 0x3D3, 0x3D4, 0x3D5, 0x3D6, 0x197, 0x196,
      0x195, 0x194, 0x193, 0x192, 0x011, 0x012, 0x013, 0x014,
      0x015, 0x016, 0x257, 0x256, 0x255, 0x254, 0x253, 0x252,
      0x3D1, 0x3D2, 0x3D3, 0x3D4, 0x3D5, 0x3D6, 0x197, 0x196,
      0x195, 0x194, 0x193, 0x192, 0x011, 0x012, 0x013, 0x014,
      0x015, 0x016, 0x257, 0x256, 0x255, 0x254, 0x253, 0x252,
      0x3D1, 0x3D2, 0x3D3, 0x3D4, 0x3D5, 0x3D6, 0x197, 0x196,
      0x195, 0x194, 0x193, 0x192, 0x011, 0x012, 0x013, 0x014,
      0x015, 0x016, 0x257, 0x256, 0x255, 0x254, 0x253, 0x252,
      0x3D1, 0x3D2, 0x3D3, 0x3D4, 0x3D5, 0x3D6, 0x197, 0x196,
      0x195, 0x194, 0x193, 0x192, 0x011, 0x012, 0x013, 0x014,
      0x015, 0x016, 0x257, 0x256, 0x255, 0x254, 0x253, 0x252,
      0x3D1, 0x3D2, 0x3D3, 0x3D4, 0x3D5, 0x3D6, 0x197, 0x196,
      0x195, 0x194, 0x193, 0x192, 0x011, 0x012, 0x013, 0x014,
      0x015, 0x016, 0x257, 0x256, 0x255, 0x254, 0x253, 0x252
   };

   public GameLogic(Galaxian game) {

      this.game = game;

   }

   public static final void setPairFg(int value) {

      acc = (value >> 8) & 0xFF;
      fReg = value & 0xFF;

   }

   public static final int getPairFg() {

      return (acc << 8) | (fReg & 0xFF);

   }

   public static final void setPairHi(int value) {

      count = (value >> 8) & 0xFF;
      temp = value & 0xFF;

   }

   public static final int getPairHi() {

      return (count << 8) | (temp & 0xFF);

   }

   // Register pair increments and decrements
   public static final void incPtrJk() {

      if (++ptrLo > 0xFF) {
         ptrHi++;
         ptrLo &= 0xFF;
      }
   }

   public static final void incPtrLm() {
      if (++addrLo > 0xFF) {
         addrHi++;
         addrLo &= 0xFF;
      }
   }

   public static final void decPtrHi() {
      if (--temp < 0) {
         count--;
         temp &= 0xFF;
      }
   }

   public static final void decPtrJk() {
      if (--ptrLo < 0) {
         ptrHi--;
         ptrLo &= 0xFF;
      }
   }

   public static final void decPtrLm() {
      if (--addrLo < 0) {
         addrHi--;
         addrLo &= 0xFF;
      }
   }

   // Arithmetic helpers setting carry (bit 0) and half-carry (bit 4)
   private static void addA(int v) {
      int res = acc + v;
      fReg = ((res & 0x100) != 0 ? 0x01 : 0) | (acc ^ res ^ v) & 0x10;
      acc = res;
   }

   private static void adcA(int v) {
      int carry = fReg & 1;
      int res = acc + v + carry;
      fReg = ((res & 0x100) != 0 ? 0x01 : 0) | (acc ^ res ^ v) & 0x10;
      acc = res;
   }

   private static void adjustBcd() {
      if (acc % 16 >= 0x0A || (fReg & 0x10) != 0) {
         acc -= 0x0A;
         acc += 0x10;
      }
      if (acc >= 0xA0) {
         fReg |= 0x01;
         acc -= 0xA0;
      } else {
         fReg &= ~1;
      }
   }

   private static void swapPtrs() {
      int tmp = (ptrHi << 8) | (ptrLo & 0xFF);
      ptrHi = ((addrHi << 8) | (addrLo & 0xFF)) >> 8 & 0xFF;
      ptrLo = ((addrHi << 8) | (addrLo & 0xFF)) & 0xFF;
      addrHi = tmp >> 8 & 0xFF;
      addrLo = tmp & 0xFF;
   }

   private static void swapAltRegs() {
      int t = count;
      count = altH;
      altH = t;
      t = temp;
      temp = altI;
      altI = t;
      t = ptrHi;
      ptrHi = altJ;
      altJ = t;
      t = ptrLo;
      ptrLo = altK;
      altK = t;
      t = addrHi;
      addrHi = altL;
      altL = t;
      t = addrLo;
      addrLo = altM;
      altM = t;
   }

   private static void incMem(int addr) {
      if (addr >= 0x4000 && addr < 0x5000) {
         RAM[addr] = (byte) (RAM[addr] + 1);
      } else {
         RAM[addr]++;
      }
   }

   private static void decMem(int addr) {
      if (addr >= 0x4000 && addr < 0x5000) {
         RAM[addr] = (byte) (RAM[addr] - 1);
      } else {
         RAM[addr]--;
      }
   }

   private static void copyRowBuffer() {
      // Copy $4020-$409F (128 bytes) to $5800
      System.arraycopy(RAM, 0x4020, RAM, 0x5800, 0x80);
   }

   public static final void initGame() {

      clearBackground();

      fillAddr = 0x4000;
      count = 0xC0;
      do {
         RAM[fillAddr++] = 0;
         count--;
      } while ((count & 0xFF) != 0);
      addrHi = fillAddr >> 8 & 0xFF;
      addrLo = fillAddr & 0xFF;

      count = 0x40;
      do {
         RAM[fillAddr++] = (byte) 0xFF;
         count--;
      } while ((count & 0xFF) != 0);
      addrHi = fillAddr >> 8 & 0xFF;
      addrLo = fillAddr & 0xFF;

      do {
         RAM[fillAddr++] = 0;
         count--;
      } while ((count & 0xFF) != 0);
      addrHi = fillAddr >> 8 & 0xFF;
      addrLo = fillAddr & 0xFF;

      do {
         RAM[fillAddr++] = 0;
         count--;
      } while ((count & 0xFF) != 0);
      addrHi = fillAddr >> 8 & 0xFF;
      addrLo = fillAddr & 0xFF;

      count = 0xA0;
      do {
         RAM[fillAddr++] = 0;
         count--;
      } while ((count & 0xFF) != 0);
      addrHi = fillAddr >> 8 & 0xFF;
      addrLo = fillAddr & 0xFF;

      RAM[0x7001] = 0;
      RAM[0x7005] = 0;
      RAM[0x7006] = 0;
      RAM[0x7007] = 0;
      RAM[0x4018] = 0;
      RAM[0x4008] = 0x20;
      RAM[0x401A] = 3;
      RAM[0x40A0] = (byte) 0xC0;  // command queue write position
      RAM[0x40A1] = (byte) 0xC0;  // command queue read position
      RAM[0x7004] = 1;
      RAM[0x7002] = 1;
      RAM[0x7003] = 1;
      RAM[0x7001] = 1;

      drawBackground();

   }

   public static final void updateFrame() {

      acc = RAM[0x401A] & 0xFF;
      if (acc != 0) {
         acc--;
         if ((acc & 0xFF) == 0) {
            RAM[0x401A] = 2;
            return;
         }
         acc--;
         if ((acc & 0xFF) == 0) {
            RAM[0x400B] = 0;
            RAM[0x400C] = 0x50;
            RAM[0x4008] = 0x20;
            RAM[0x401A] = 0;
            return;
         }
         acc--;
         if ((acc & 0xFF) != 0) {
            initGame();
            return;
         }
         randomStep();
         RAM[0x4008]--;
         if (RAM[0x4008] != 0) {
            return;
         }
         fillAddr = 0x5800;
         count = 0;
         do {
            RAM[fillAddr++] = 0;
            count--;
         } while ((count & 0xFF) != 0);
         addrHi = fillAddr >> 8 & 0xFF;
         addrLo = fillAddr & 0xFF;
         RAM[0x4006] = 1;
         RAM[0x401A] = 1;
         RAM[0x6000] = 1;
         RAM[0x6001] = 1;
         RAM[0x6002] = 1;
         RAM[0x4226] = 1;
         RAM[0x425F] = 1;
         RAM[0x4238] = 1;
         RAM[0x5213] = 0x1F;
         RAM[0x51F3] = 0x1B;
         return;
      }
      addrHi = 0x40;
      addrLo = 0x20;
      ptrHi = 0x58;
      ptrLo = 0x00;
      setPairHi(0x0080);      // 128 bytes

      copyRowBuffer();

      // shift the input history
      RAM[0x4016] = RAM[0x4015];
      RAM[0x4015] = RAM[0x4013];
      RAM[0x4013] = RAM[0x4010];
      RAM[0x4014] = RAM[0x4011];
      RAM[0x4012] = 2;
      RAM[0x425F]--;   // frame counter

      countCoins();
      coinsToCredits();
      updateScrollRow();

      addrHi = 0x00;
      addrLo = 0xD8;

      acc = RAM[0x4005] & 0xFF;
      if (acc == 0) {
         initTitle();
         return;
      }
      if (acc == 0x01) {
         runStateMachine();
         return;
      }
      if (acc == 0x02) {
         runAttract();
         return;
      }
      if (acc == 0x03) {
         runRoundState();
         return;
      }
      if (acc == 0x04) {
         runMissionState();
      }

   }

   private static void initTitle() {

      fillAddr = (RAM[0x400B] & 0xFF) + ((RAM[0x400C] & 0xFF) * 256);
      count = 0x20;
      do {
         RAM[fillAddr++] = 0x10;
         count--;
      } while ((count & 0xFF) != 0);
      addrHi = fillAddr >> 8 & 0xFF;
      addrLo = fillAddr & 0xFF;
      RAM[0x400B] = (byte) addrLo;
      RAM[0x400C] = (byte) addrHi;

      RAM[0x4008]--;
      if (RAM[0x4008] != 0) {
         return;
      }

      RAM[0x4007] = 1;
      RAM[0x4006] = 0;
      RAM[0x4005] = 1;
      RAM[0x400A] = 0;

      RAM[0x4000] = (byte) ((RAM[0x4011] & 0xFF) >> 6 & 0x03);
      RAM[0x401F] = (byte) ((RAM[0x4012] & 0xFF & 0x04) >> 2);
      loadTileRow(0x51B);
      RAM[0x400F] = (byte) ((RAM[0x4010] & 0xFF & 0x20) >> 5);

      acc = 2;
      addrHi = (0x152 + acc >> 8) & 0xFF;
      addrLo = (0x152 + acc) & 0xFF;
      acc = RAM[0x152 + acc] & 0xFF;
      RAM[0x40AC] = (byte) acc;
      loadSpriteFrame(0x1D75);
      RAM[0x5340] = 1;
      RAM[0x5320] = 0x25;
      RAM[0x5300] = 0x20;
      pushCommand(6, 4);
      pushCommand(5, 3);

   }

   private static void runStateMachine() {
      moveFormation();
      buildHudBits();

      addrHi = 0x03;
      addrLo = 0xD7;

      switch (RAM[0x400A] & 0xFF) {
         case 0x00:
            pushCommand(7, 1);
            pushCommand(6, 0);
            RAM[0x4007] = 1;
            RAM[0x7004] = 1;
            RAM[0x7002] = 1;
            RAM[0x7003] = 1;
            RAM[0x400A]++;
            RAM[0x4019] = 0;
            RAM[0x400D] = 0;
            RAM[0x400E] = 0;
            RAM[0x4006] = 0;
            RAM[0x4008] = 0x60;
            RAM[0x4009] = 4;
            break;
         case 0x01:
            RAM[0x4019] = 1;
            tickTimer();
            break;
         case 0x02:
            RAM[0x400A] = 20;
            break;
         case 0x03:
            fillAddr = (RAM[0x400B] & 0xFF) + ((RAM[0x400C] & 0xFF) * 256);
            count = 0x1C;
            do {
               RAM[fillAddr++] = 0x10;
               count--;
            } while ((count & 0xFF) != 0);
            addrHi = fillAddr >> 8 & 0xFF;
            addrLo = fillAddr & 0xFF;
            ptrHi = 0;
            ptrLo = 4;
            addrHi = ((addrHi << 8 | addrLo & 0xFF) + (ptrHi << 8 | ptrLo & 0xFF) >> 8) & 0xFF;
            addrLo = ((addrHi << 8 | addrLo & 0xFF) + (ptrHi << 8 | ptrLo & 0xFF)) & 0xFF;
            RAM[0x400B] = (byte) addrLo;
            RAM[0x400C] = (byte) addrHi;
            RAM[0x4009]--;
            if (RAM[0x4009] == 0) {
               RAM[0x400A]++;
               RAM[0x4008] = 0x40;
               RAM[0x4009] = 4;

               count = 0x30;
               fillAddr = 0x4200;
               do {
                  RAM[fillAddr++] = 0;
                  count--;
               } while ((count & 0xFF) != 0);
               addrHi = fillAddr >> 8 & 0xFF;
               addrLo = fillAddr & 0xFF;
               RAM[0x7006] = 0;
               RAM[0x7007] = 0;
               RAM[0x4018] = 0;
               RAM[0x4238] = 1;
               loadSpriteFrame(0x1DB5);
            }
            break;

         case 0x04:
            clearFlagRegs();
            RAM[0x4008]--;
            if (RAM[0x4008] == 0) {
               RAM[0x4008] = 0x50;
               pushCommand(6, RAM[0x4009] + 6);
               RAM[0x4009]--;
               if (RAM[0x4009] == 0) {
                  RAM[0x400A]++;
                  RAM[0x4008] = 0x20;
                  RAM[0x4009] = 4;
                  clearSpriteTable();
                  RAM[0x4241] = 0;
               }
            }
            break;
         case 0x05:
            clearFlagRegs();
            drawSprites();
            moveSprites();
            updateShips();
            RAM[0x4008]--;
            if (RAM[0x4008] == 0) {
               RAM[0x4008] = (byte) 0xD2;
               buildSpriteHeader(0x4009);
               RAM[0x4241]++;
               RAM[0x4009]--;
               if (RAM[0x4009] == 0) {
                  RAM[0x4009] = (byte) 0xD2;
                  RAM[0x400A]++;
                  RAM[0x4058] = 0;
               }
            }
            break;

         case 0x06:
            clearFlagRegs();
            drawSprites();
            moveSprites();
            updateShips();
            RAM[0x4009]--;
            if (RAM[0x4009] == 0) {
               RAM[0x400A]++;
               RAM[0x4058] = 0;
               RAM[0x4008] = 0x40;
               RAM[0x4009] = 17;
               RAM[0x4241]++;
               pushCommand(6, 15);
            }
            break;
         case 0x07:
            clearFlagRegs();
            drawSprites();
            moveSprites();
            updateShips();
            tickTimer();
            break;

         case 0x08: {
            fillAddr = 0x4100;
            count = 0x80;
            do {
               RAM[fillAddr++] = 0;
               count--;
            } while ((count & 0xFF) != 0);
            addrHi = (fillAddr >> 8) & 0xFF;
            addrLo = fillAddr & 0xFF;
            RAM[0x425F] = 0;
            RAM[0x4224] = 0;

            RAM[0x400B] = 2;
            RAM[0x400C] = 0x50;
            RAM[0x4009] = 0x20;
            RAM[0x400A]++;

            break;
         }

         case 0x09: {
            clearFlagRegs();
            fillAddr = (RAM[0x400B] & 0xFF) + ((RAM[0x400C] & 0xFF) * 256);
            count = 0x1C;
            do {
               RAM[fillAddr++] = 0x10;
               count--;
            } while ((count & 0xFF) != 0);
            addrHi = fillAddr >> 8 & 0xFF;
            addrLo = fillAddr & 0xFF;
            ptrHi = 0;
            ptrLo = 4;
            addrHi = ((addrHi << 8 | addrLo & 0xFF) + (ptrHi << 8 | ptrLo & 0xFF) >> 8) & 0xFF;
            addrLo = ((addrHi << 8 | addrLo & 0xFF) + (ptrHi << 8 | ptrLo & 0xFF)) & 0xFF;
            RAM[0x400B] = (byte) addrLo;
            RAM[0x400C] = (byte) addrHi;
            RAM[0x4009]--;
            if (RAM[0x4009] == 0) {
               RAM[0x400A]++;
               clearSpriteTable();
               fillAddr = 0x4060;
               count = 0x40;
               do {
                  RAM[fillAddr++] = 0;
                  count--;
               } while ((count & 0xFF) != 0);
               addrHi = fillAddr >> 8 & 0xFF;
               addrLo = fillAddr & 0xFF;

               RAM[0x4008] = 0x40;
               RAM[0x4009] = 4;
               loadSpriteFrame(0x1D75);
               pushCommand(6, 0);
            }
            break;
         }
         case 0x0A:
            pushCommand(7, 1);
            pushCommand(6, 0);
            RAM[0x400A]++;
            RAM[0x4008] = 0x60;
            RAM[0x4009] = 0x10;
            break;
         case 0x0B:
            countDownStep();
            break;
         case 0x0C: {
            fillAddr = 0x4100;
            count = 0x80;
            do {
               RAM[fillAddr++] = 0;
               count--;
            } while ((count & 0xFF) != 0);
            addrHi = fillAddr >> 8 & 0xFF;
            addrLo = fillAddr & 0xFF;

            RAM[0x425F] = 0;
            RAM[0x4238] = 0;
            RAM[0x4009] = 0x40;

            finishStep();
            break;
         }
         case 0x0D:
            loadTileRow(0x51B);
            swapPtrs();
            System.arraycopy(RAM, (addrHi << 8) | (addrLo & 0xFF), RAM, 0x4218, 0x08);
            RAM[0x425F] = 0;
            RAM[0x421D] = 1;
            RAM[0x400A]++;
            RAM[0x400B] = (byte) 0x96;
            RAM[0x4245] = 0x40;
            RAM[0x4246] = 0x06;
            break;
         case 0x0E: {
            fireBullet();
            break;
         }
         case 0x0F:
            updateEnemies();
            break;
         case 0x10:
            drawPlayerShot();
            break;

         case 0x11:
            countDownStep();
            break;

         case 0x12:
            RAM[0x400A] = 1;
            RAM[0x4008] = 3;
            RAM[0x4009] = 3;
            break;
         case 0x13:
            initGame();
            break;

         case 0x14: {
            fillAddr = 0x4100;
            count = 0x80;
            do {
               RAM[fillAddr++] = 0;
               count--;
            } while ((count & 0xFF) != 0);
            addrHi = fillAddr >> 8 & 0xFF;
            addrLo = fillAddr & 0xFF;

            count = 0x30;
            fillAddr = 0x4200;
            do {
               RAM[fillAddr++] = 0;
               count--;
            } while ((count & 0xFF) != 0);
            addrHi = fillAddr >> 8 & 0xFF;
            addrLo = fillAddr & 0xFF;

            RAM[0x400B] = 2;
            RAM[0x400C] = 0x50;
            RAM[0x4009] = 0x20;
            RAM[0x400A]++;

            break;
         }
         case 0x15: {
            fillAddr = (RAM[0x400B] & 0xFF) + ((RAM[0x400C] & 0xFF) * 256);
            count = 0x1C;
            do {
               RAM[fillAddr++] = 0x10;
               count--;
            } while ((count & 0xFF) != 0);
            addrHi = fillAddr >> 8 & 0xFF;
            addrLo = fillAddr & 0xFF;
            ptrHi = 0;
            ptrLo = 4;
            addrHi = ((addrHi << 8 | addrLo & 0xFF) + (ptrHi << 8 | ptrLo & 0xFF) >> 8) & 0xFF;
            addrLo = ((addrHi << 8 | addrLo & 0xFF) + (ptrHi << 8 | ptrLo & 0xFF)) & 0xFF;
            RAM[0x400B] = (byte) addrLo;
            RAM[0x400C] = (byte) addrHi;
            RAM[0x4009]--;
            if (RAM[0x4009] == 0) {
               RAM[0x4008] = 0x60;
               RAM[0x4009] = 4;
               RAM[0x400A]++;
            }
            break;
         }
         case 0x16:
            tickTimer();
            break;
         case 0x17: {
            fillAddr = 0x4100;
            count = 0x80;
            do {
               RAM[fillAddr++] = 0;
               count--;
            } while ((count & 0xFF) != 0);
            addrHi = fillAddr >> 8 & 0xFF;
            addrLo = fillAddr & 0xFF;

            RAM[0x425F] = 0;
            RAM[0x4224] = 0;

            RAM[0x400B] = 2;
            RAM[0x400C] = 0x50;
            RAM[0x4009] = 0x20;
            RAM[0x400A] = 3;
            break;
         }
         default:
            break;
      }

      checkFlashFrame();
   }

   private static void countDownStep() {
      RAM[0x4009]--;
      if (RAM[0x4009] == 0) {
         RAM[0x400A]++;
      }
   }

   private static void tickTimer() {
      RAM[0x4008]--;
      if (RAM[0x4008] != 0) {
         return;
      }

      RAM[0x4008] = 0x3C;
      countDownStep();
   }

   private static void buildSpriteHeader(int src) {
      int index = (RAM[src] & 0xFF) - 1;

      index = index & 0xFF;
      curRow = spriteRows[4 + (index&7)];
      int pos = (index >> 3);
      curRow[pos] = 1;
      pos++;
      curRow[pos] = 0;

      pos++;
      curRow[pos] = 0x0D;

      pos+=2;
      curRow[pos]=0;
      pos++;
      curRow[pos] = 0x0C;

      pos+=2;
      curRow[pos] = (byte)index;

   }

   private static void clearFlagRegs() {
      acc = 0;
      fillStep();
   }

   private static void updateShips() {

      acc = RAM[0x4241] & 0xFF;
      if (acc == 0) {
         return;
      }
      acc--;
      if ((acc & 0xFF) == 0) {
         return;
      }
      count = acc;
      acc = RAM[0x425F] & 0xFF;
      temp = acc;
      acc = acc & 0x3F;
      if (acc == 0) {
         // erase the reserve ships
         int dst = 0x5193;
         do {
            temp = 3;
            do {
               RAM[dst] = 0x10;
               dst -= 0x20;
            } while (--temp != 0);
            dst += 0x62;
         } while ((--count & 0xFF) != 0);
         return;
      }
      if (acc != 0x20) {
         return;
      }
      // draw the reserve ships
      addrHi = (0x39A + ((temp >> 6) & 0x03) * 3) >> 8 & 0xFF;
      addrLo = (0x39A + ((temp >> 6) & 0x03) * 3) & 0xFF;
      ptrHi= 0x51; ptrLo = 0x93;
      shiftRow();
      count--;
      if ((count&0xFF) == 0) {
         return;
      }
      addrHi = 0x03;
      addrLo = 0xA6;
      do {
         shiftRow();
         count--;
      } while ((count & 0xFF) != 0);
   }

   private static void shiftRow() {
      temp = 3;
      do {
         RAM[(ptrHi << 8) | (ptrLo & 0xFF)] = RAM[(addrHi << 8) | (addrLo & 0xFF)];
         incPtrLm();
         ptrLo -= 0x20;
         temp--;
      }   while (temp != 0);
      ptrLo += 0x62;
   }

   private static void checkFlashFrame() {
      acc = RAM[0x4011] & 0xFF;
      if ((acc & 0x01) != 0) {
         RAM[0x4007] = 0;
         resetLevel();
         clearBuffer();
      }
   }

   // Attract mode
   private final static void runAttract() {
      moveFormation();
      buildHudBits();

      addrHi = 0x04;
      addrLo = 0x92;

      acc = RAM[0x400A] & 0xFF;

      if (acc == 0) {
         resetLevel();
      } else if (acc == 1) {
         waitWipe();
      } else if (acc == 2) {
         animateWarp();
      } else if (acc == 3) {
         updateStarFlash();
      }
      drawPlayerAction();

   }

   private static void resetLevel() {
      loadSpriteFrame(0x1D95);
      fillAddr = 0x4060;
      count = 0x40;
      do {
         RAM[fillAddr++] = 0;
         count--;
      } while ((count & 0xFF) != 0);
      addrHi = fillAddr >> 8 & 0xFF;
      addrLo = fillAddr & 0xFF;

      fillAddr = 0x4260;
      do {
         RAM[fillAddr++] = 0;
         count--;
      } while ((count & 0xFF) != 0);
      addrHi = fillAddr >> 8 & 0xFF;
      addrLo = fillAddr & 0xFF;

      count = 0x40;
      do {
         RAM[fillAddr++] = 0;
         count--;
      } while ((count & 0xFF) != 0);
      addrHi = fillAddr >> 8 & 0xFF;
      addrLo = fillAddr & 0xFF;

      RAM[0x4238] = 0;
      RAM[0x40B0] = 0;
      RAM[0x400B] = 2;
      RAM[0x400C] = 0x50;
      RAM[0x4009] = 0x10;
      RAM[0x400A]++;
   }

   private static void waitWipe() {
      RAM[0x4019]--;
      if(RAM[0x4019] != 0) {
         updateStarFlash();
         return;
      }

      RAM[0x400A]++;

      fillAddr = 0x4100;
      count = 0x80;
      do {
         RAM[fillAddr++] = 0;
         count--;
      } while ((count & 0xFF) != 0);
      addrHi = fillAddr >> 8 & 0xFF;
      addrLo = fillAddr & 0xFF;

   }

   private static void animateWarp() {
      fillAddr = (RAM[0x400B] & 0xFF) + ((RAM[0x400C] & 0xFF) * 256);
      count = 0x1C;
      do {
         RAM[fillAddr++] = 0x10;
         count--;
      } while ((count & 0xFF) != 0);
      addrHi = fillAddr >> 8 & 0xFF;
      addrLo = fillAddr & 0xFF;
      fillAddr+= 4;
      count = 0x1C;
      do {
         RAM[fillAddr++] = 0x10;
         count--;
      } while ((count & 0xFF) != 0);

      addrHi  = fillAddr >> 8 & 0xFF;
      addrLo  = fillAddr & 0xFF;

      addrHi = ((addrHi << 8 | addrLo & 0xFF) + (ptrHi << 8 | ptrLo & 0xFF) >> 8) & 0xFF;
      addrLo = ((addrHi << 8 | addrLo & 0xFF) + (ptrHi << 8 | ptrLo & 0xFF)) & 0xFF;
      RAM[0x400B] = (byte) addrLo;
      RAM[0x400C] = (byte) addrHi;
      RAM[0x4009]--;
      if (RAM[0x4009] != 0) {
         return;
      }

      RAM[0x400A]++;
      RAM[0x7006] = 0;
      RAM[0x7007] = 0;
      RAM[0x4018] = 0;

      pushCommand(7, 2);
      pushCommand(6, 1);

      updateStarFlash();

   }

   private static void updateStarFlash() {
      acc = RAM[0x425F] & 0xFF & 0x20;
      if (acc == 0) {
         writeFlashColors();
         return;
      }
      acc = RAM[0x4002] & 0xFF;
      if (acc == 0) {
         return;
      }
      count = acc;
      RAM[0x6000] = 1;
      count--;
      if ((count&0xFF) ==0) {

         return;
      }
      RAM[0x6001] = 1;
   }

   private static void writeFlashColors() {
      RAM[0x6000] = (byte)acc;
      RAM[0x6001] = (byte)acc;
   }

   private static void drawPlayerAction() {
      acc = RAM[0x4011] & 0xFF;
      if ((acc & 0x01) != 0) {
         clearBuffer();
         return;
      } else {

         if ((acc & 0x02) == 0) {
            return;
         }
         acc = RAM[0x4002] & 0xFF;
         if (acc < 2) {
            return;
         }
         acc -= 2;
         RAM[0x4002] = (byte)acc;

         System.arraycopy(RAM, 0x51B, RAM, 0x41A0, 32);

         if ((RAM[0x401F] & 0xFF & 0x01) != 0) {
            setHitFlagA();
         }
         addrHi = 0x01;
         addrLo = 0x00;
         startRound();
      }
   }

   private static void startRound() {
      RAM[0x400D] = (byte)addrLo;
      RAM[0x400E] = (byte)addrHi;
      System.arraycopy(RAM, 0x51B, RAM, 0x4180, 32);

      if ((RAM[0x401F] & 0xFF & 0x01) != 0) {
         setHitFlagB();
      }
      clearSpriteTable();

      RAM[0x400A] = 0;
      RAM[0x4005] = 3;
      RAM[0x4006] = 1;
      game.soundManager.request(0, 0, true);
      RAM[0x41D1] = 1;

      pushCommand(6, 4);
      pushCommand(4, 0);
      pushCommand(4, 1);
   }

   private static void clearBuffer() {
         fillAddr = 0x41A0;
         count = 0x20;
         do {
            RAM[fillAddr++] = 0;
            count--;
         } while ((count & 0xFF) != 0);
         addrHi = fillAddr >> 8 & 0xFF;
         addrLo = fillAddr & 0xFF;

      addrHi = 0x00;
      addrLo = 0x00;
      startRound();
      }

   private static void setHitFlagA() {
      RAM[0x41B5]=5;
   }
   private static void setHitFlagB() {
      RAM[0x4195]=5;
   }

   private static void runRoundState() {
      moveFormation();
      buildHudBits();

      acc = RAM[0x400A] & 0xFF;
      if (acc == 0) {
         resetSprites();
      } else if (acc == 1) {
         scrollStep();
      } else if (acc == 2) {
         enterStage();
      } else if (acc == 3) {
         waitCount();
      } else if (acc == 4) {
         fireBullet();
      } else if (acc == 5) {
         updateEnemies();
      } else if (acc == 6) {
         drawPlayerShot();
      } else if (acc == 7) {
         explosionStep();
      }

   }

   private static void resetSprites() {
      fillAddr = 0x4100;
      count = 0x80;
      RAM[0x6000] = 0;
      RAM[0x6001] =0;
      do {
         RAM[fillAddr++] = 0;
         count--;
      } while ((count & 0xFF) != 0);
      addrHi = fillAddr >> 8 & 0xFF;
      addrLo = fillAddr & 0xFF;
      RAM[0x425F] =0;

      fillAddr = 0x4200;
      count = 0x17;
      do {
         RAM[fillAddr++] = 0;
         count--;
      } while ((count & 0xFF) != 0);
      addrHi = fillAddr >> 8 & 0xFF;
      addrLo = fillAddr & 0xFF;
      fillAddr++;
      count = 0x18;
      do {
         RAM[fillAddr++] = 0;
         count--;
      } while ((count & 0xFF) != 0);
      addrHi = fillAddr >> 8 & 0xFF;
      addrLo = fillAddr & 0xFF;
      fillAddr =0x4260;
      count = 0x20;
      do {
         RAM[fillAddr++] = 0;
         count--;
      } while ((count & 0xFF) != 0);
      addrHi = fillAddr >> 8 & 0xFF;
      addrLo = fillAddr & 0xFF;
      RAM[0x4226] = 1;

      RAM[0x400A]++;
      RAM[0x4009] = 0x20;
      RAM[0x400B] = 0;
      RAM[0x400C] = 0x50;

   }

   private static void scrollStep() {
      fillAddr = (RAM[0x400B] & 0xFF) + ((RAM[0x400C] & 0xFF) * 256);
      count = 0x20;
      do {
         RAM[fillAddr++] = 0x10;
         count--;
      } while ((count & 0xFF) != 0);
      addrHi = fillAddr >> 8 & 0xFF;
      addrLo = fillAddr & 0xFF;
      RAM[0x400B] = (byte) addrLo;
      RAM[0x400C] = (byte) addrHi;

      RAM[0x4009]--;
      if (RAM[0x4009] != 0) {
         return;
      }
      finishStep();
   }

   private static void finishStep() {
      RAM[0x400A]++;
      loadSpriteFrame(0x1D75);
   }

   private static void loadSpriteFrame(int src) {
      int dst = 0x4021;
          count = 0x20;  // 32 entries
      do {
         RAM[dst] = RAM[src++];
         dst += 2;
      } while (--count != 0);
   }

   private static void enterStage() {
      loadTileRow(0x4180);
      swapPtrs();
      System.arraycopy(RAM, (addrHi << 8) | (addrLo & 0xFF), RAM, 0x4218, 0x08);
      RAM[0x425F] = 0;
      RAM[0x4220] = 0;
      RAM[0x7006] = 0;
      RAM[0x7007] = 0;
      RAM[0x4018] = 0;
      RAM[0x400A]++;
      RAM[0x4009] = (byte) 0x96;
      RAM[0x4245] = 0x40;
      RAM[0x4246] = 0x06;

      if ((RAM[0x4006] & 0xFF & 1) == 0) {
         return;
      }

      if ((RAM[0x400E] & 0xFF & 1) != 0) {
         pushCommand(5, 3);
         queueSounds();
         return;
      }
      pushCommand(5, 0);
      queueSounds();

   }

   private static void queueSounds() {
      pushCommand(5, 2);
      pushCommand(6, 2);
      pushCommand(6, 4);
      pushCommand(7, 3);
      pushCommand(7, 0);
   }

   private static void waitCount() {
      RAM[0x4009]--;
      if (RAM[0x4009] != 0) {
         return;
      }

      RAM[0x4009] = 0x14;
      RAM[0x400A]++;

      pushCommand(6, 0x82);
   }

   private static void fireBullet() {
      RAM[0x4009]--;
      if (RAM[0x4009] != 0) {
         return;
      }

      RAM[0x4009] = 0x0A;
      RAM[0x400A]++;

      RAM[0x4200] = 1;
      RAM[0x4201] = 0;
      RAM[0x4202] = (byte) 0x80;

      System.arraycopy(RAM, 0x15CA, RAM, 0x424A, 16);

      RAM[0x4058] = 0;
      RAM[0x405A] = 0;

      pushCommand(7, 3);
      pushCommand(2, 0);
   }

   private static void loadTileRow(int src) {
      // expand 16 bytes of bits into one byte per formation slot
      int dst = 0x4100;
      for (int row = 0; row < 16; row++) {
         int bits = RAM[src++];
         for (int bit = 0; bit < 8; bit++) {
            if((bits&1) == 0) {
               RAM[dst] = 0;
            } else {
               RAM[dst] = 1;
            }
            dst++;
            bits>>=1;
         }
      }
      ptrHi = src >> 8 & 0xFF;
      ptrLo = src & 0xFF;
      eventCount = 0;
   }

   private static void pushCommand(int op, int arg) {
      int pos = 0x4000 + (RAM[0x40A0] & 0xFF);
      if ((RAM[pos] & 0x80) != 0) {
         RAM[pos++] = (byte) op;
         RAM[pos++] = (byte) arg;
         if (pos >= 0x4100) {
            RAM[0x40A0] = (byte) 0xC0;
            return;
         }
         RAM[0x40A0] = (byte) pos;
      }
   }

   private static void clearSpriteTable() {
      for(int row = 0; row < 8; row++) {
         for(int col = 0; col < 32; col++) {
            spriteRows[row][col] = 0;
         }
      }
   }

   // Gameplay loop (firing, enemy movement, collisions)
   private static void updateEnemies() {
      moveCursor();
      updateEnemyDir();
      updateBombs();
      moveSprites();
      drawSprites();
      updateShotCooldown();
      tryFireEnemy();
      dodgeCheck();
      checkPlayerHit();
      checkDiveStart();
      clearFlag();
      aiShoot();
      updateReload();
      updatePlayerRange();
      tickAnimTimer();
      playerDied();
      updateShipExplosion();
      updateShipAnim();
      updateBonus();
      tickSoundDelay();
      computeSlots();
      checkDiveEnd();
      updatePlayerDeath();
      flushSprites();
      updateFormationAI();

      if (((RAM[0x4208] & 0xFF | RAM[0x4200] & 0xFF | RAM[0x4201] & 0xFF) & 0x1) != 0) {
         return;
      }
      if ((RAM[0x4225] & 0xFF & 0x1) == 0) {
         return;
      }
      int base = 0x4260;
      count = 7;
      acc = 0;
      do {
         acc |= RAM[base];
         base += 0x05;
      } while (--count != 0);

      if ((acc & 0x01) != 0) {
         return;
      }
      RAM[0x4009]--;
      if (RAM[0x4009] != 0) {
         return;
      }
      RAM[0x400A]++;
   }

   private static void drawPlayerShot() {
      addrHi = 0x40; addrLo = 0x0A;
      if (RAM[0x421D] != 0) {
         drawEnemyShot();
         return;
      }
      if ((RAM[0x41B5] & 0xFF) == 0) {
         clearShots();
         return;
      }
      if ((RAM[0x400E] & 0xFF) == 0) {
         clearShots();
         return;
      }
      incMem(addrHi << 8 | addrLo & 0xFF);
      addrLo--;
      RAM[addrHi << 8 | addrLo & 0xFF] = (byte) 0x82;

      if ((RAM[0x4006] & 0xFF & 1) == 0) {
         return;
      }

      pushCommand(6, 2);
      pushCommand(6, 0);
   }

   private static void drawEnemyShot() {
    if ((RAM[0x41B5] & 0xFF) == 0) {
       drawEmptyShot();
       return;
    }
    if ((RAM[0x400E] & 0xFF) == 0) {
       drawEmptyShot();
       return;
    }
    drawShot();
    }

   private static void drawShot() {
      incMem(addrHi << 8 | addrLo & 0xFF);
      addrLo--;
      RAM[addrHi << 8 | addrLo & 0xFF] = 0x50;
   }

   private static void drawEmptyShot() {
      if ((RAM[0x4006] & 0xFF & 1) != 0) {
         RAM[addrHi << 8 | addrLo & 0xFF] = 0x04;
      } else {
         RAM[addrHi << 8 | addrLo & 0xFF] = 0x0E;
      }
      addrLo--;
      RAM[addrHi << 8 | addrLo & 0xFF] = 0x50;
   }

   private static void clearShots() {
      if ((RAM[0x4006] & 0xFF & 1) == 0) {
         drawShot();
         return;
      }

      RAM[0x4005] = 1;
      RAM[0x4006] = 0;
      RAM[0x400A] = 0;

      fillAddr = 0x6004;
      count = 0x4;
      do {
         RAM[fillAddr++] = 1;
         count--;
      } while ((count & 0xFF) != 0);
      addrHi = fillAddr >> 8 & 0xFF;
      addrLo = fillAddr & 0xFF;

      count = 0x8;
      fillAddr = 0x6800;
      do {
         RAM[fillAddr++] = 0;
         count--;
      } while ((count & 0xFF) != 0);
      addrHi = fillAddr >> 8 & 0xFF;
      addrLo = fillAddr & 0xFF;

      count = 0x5;
      fillAddr = 0x7001;
      do {
         RAM[fillAddr++] = 0;
         count--;
      } while ((count & 0xFF) != 0);
      addrHi = fillAddr >> 8 & 0xFF;
      addrLo = fillAddr & 0xFF;
      pushCommand(6, 0);
   }

   private static void explosionStep() {
      RAM[0x4009]--;
      if (RAM[0x4009] != 0) {
         return;
      }
      RAM[0x400A] = 0;
      RAM[0x4222] = 0;
      RAM[0x422B] = 0;

      ptrHi = 0x41;
      ptrLo = 0x80;
      decodeColumn();

      System.arraycopy(RAM, 0x4218, RAM, (ptrHi << 8) | (ptrLo & 0xFF), 8);
      RAM[0x400D] = 1;
      RAM[0x4005] = 4;
   }

   private static void decodeColumn() {
      // pack the formation slots back into 16 bytes of bits
      addrHi = 0x41;
      addrLo = 0x00;
      count = 16;
      temp = 0x01;
      do {
         acc = 0;
         do {
            if ((RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF & 0x1) != 0) {
               acc = acc | temp;
            }
            incPtrLm();
            fReg = ((temp & 0x80) == 0) ? 0 : 1;
            temp = (temp << 1) | ((temp & 0xFF) >> 7);
         } while ((fReg & 0x01) == 0);
         RAM[(ptrHi << 8) | (ptrLo & 0xFF)] = (byte) acc;
         incPtrJk();
      } while (--count != 0);
   }

   private static void runMissionState() {
      moveFormation();
      buildHudBits();

      acc = RAM[0x400A] & 0xFF;
      if (acc == 0) {
         resetSprites();
      } else if (acc == 1) {
         scrollStep();
      } else if (acc == 2) {
         runRoundB();
      } else if (acc == 3) {
         waitCount();
      } else if (acc == 4) {
         fireBullet();
      } else if (acc == 5) {
         updateEnemies();
      } else if (acc == 6) {
         drawTimer();
      } else if (acc == 7) {
         explodeEnd();
      }
   }

   private static void runRoundB() {
      loadTileRow(0x41A0);
      swapPtrs();
      System.arraycopy(RAM, (addrHi << 8) | (addrLo & 0xFF), RAM, 0x4218, 0x08);
      RAM[0x425F] = 0;
      RAM[0x4220] = 0;

      acc = RAM[0x400F] & 0xFF;
      if (acc != 0) {
         RAM[0x4018] = (byte) acc;
        RAM[0x7006] = (byte) acc;
        RAM[0x7007] = (byte) acc;
      }

      RAM[0x400A]++;
      RAM[0x4009] = (byte) 0x96;
      RAM[0x4245] = 0x30;
      RAM[0x4246] = 0x08;

      if ((RAM[0x4006] & 0xFF & 1) == 0) {
         return;
      }

      pushCommand(5, 3);
      pushCommand(6, 3);
      pushCommand(6, 4);
      pushCommand(7, 3);
      pushCommand(7, 0);
   }

   private static void drawTimer() {
      addrHi = 0x40; addrLo = 0x0A;
      if ((RAM[0x421D] & 0xFF) == 0) {
         if ((RAM[0x4195] & 0xFF) == 0) {
            clearShots();
            return;
         }
         incMem(addrHi << 8 | addrLo & 0xFF);
         addrLo--;
         RAM[addrHi << 8 | addrLo & 0xFF] = (byte) 0x82;

         if ((RAM[0x4006] & 0xFF & 1) == 0) {
            return;
         }
         pushCommand(6, 3);
         pushCommand(6, 0);
         return;
      }

      if ((RAM[0x4195] & 0xFF) == 0) {
         drawEmptyShot();
         return;
      }
      incMem(addrHi << 8 | addrLo & 0xFF);
      addrLo--;
      RAM[addrHi << 8 | addrLo & 0xFF] = 0x50;
   }

   private static void explodeEnd() {
      RAM[0x4009]--;
      if (RAM[0x4009] != 0) {
         return;
      }
      RAM[0x400A] = 0;
      RAM[0x400D] = 0;
      RAM[0x4005] = 3;
      ptrHi = 0x41;
      ptrLo = 0xA0;
      decodeColumn();
      System.arraycopy(RAM, 0x4218, RAM, (ptrHi << 8) | (ptrLo & 0xFF), 8);
   }

   private static void moveCursor() {
      addrHi = 0x42;
      addrLo = 0x00;
      if ((RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF & 1) == 0) {
         writeAnimFrameAlt();
         return;
      } else {
         addrLo += 2;

         if ((RAM[0x4006] & 0xFF & 1) == 0) {
            animFromSlot();
            return;

         } else {
            if ((RAM[0x4018] & 0xFF & 1) != 0) {
               animFromReg();
               return;
            } else {
               acc = RAM[0x4010] & 0xFF;
               applyAnim();
            }
      }
      }
   }

   private static void applyAnim() {
      count = acc;
      if ((count & 8) != 0) {
         acc = RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF;
         if (acc >= 23) {
            decMem(addrHi << 8 | addrLo & 0xFF);
         }
      }
      if ((count & 4) != 0) {
         acc = RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF;
         if (acc < 233) {
            incMem(addrHi << 8 | addrLo & 0xFF);
         }
      }
      writeAnimFrame();
   }

   private static void writeAnimFrame() {
      acc = (RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF ^ 0xFF) * 128;
      temp = 0x06;
      writeFrameBytes();
   }

   private static void writeFrameBytes() {
      addrHi = 0x40;
      addrLo = 0x54;
      count = 4;
      do {
         RAM[addrHi << 8 | addrLo & 0xFF] = (byte) acc;
         addrLo++;
         RAM[addrHi << 8 | addrLo & 0xFF] = (byte) temp;
         addrLo++;
      } while (--count != 0);
   }

   private static void writeAnimFrameAlt() {
      addrLo++;
      if ((RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF & 1) == 0) {
         addrLo++;
         RAM[addrHi << 8 | addrLo & 0xFF] = 0x00;
         writeAnimFrame();
      } else {
         addrLo++;
         acc = (RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF ^ 0xFF) * 128;
         temp = 0x07;
         writeFrameBytes();
      }
   }

   private static void animFromReg() {
      acc = RAM[0x4011] & 0xFF;
      applyAnim();
   }

   private static void animFromSlot() {
      acc = RAM[0x423F] & 0xFF;
      applyAnim();
   }

   private static void updateEnemyDir() {
      addrHi = 0x42;
      addrLo = 0x08;
      fReg = (RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF & 1) == 0 ? 0x40 : 0;
      incPtrLm();
      if ((fReg & 0x40) == 0) {
         acc = RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF;
         acc -= 4;
         RAM[addrHi << 8 | addrLo & 0xFF] = (byte) acc;
         acc -= 14;
         fReg = (acc & 0xFF) < 4 ? 1 : 0;
         acc -= 4;
         if ((fReg & 1) == 0) {
            return;
         }
         RAM[0x420B] = 1;
         return;
      }
      RAM[addrHi << 8 | addrLo & 0xFF] = (byte) 0xDC;
      addrLo++;
      if ((RAM[0x4200] & 0xFF & 1) == 0) {
         RAM[addrHi << 8 | addrLo & 0xFF] = 0;
         return;
      }
      RAM[addrHi << 8 | addrLo & 0xFF] = RAM[0x4202];
   }

   private static void clearFlag() {
      if ((RAM[0x420B] & 0xFF & 1) == 0) {
         return;
      }
      RAM[0x420B] = 0;
      RAM[0x4208] = 0;
   }

   private static void moveFormation() {
      if ((RAM[0x4208] & 1) == 0) {
         stepFormation();
         return;
      }
      if ((RAM[0x4209] - 34 & 0xFF) >= 80) {
         stepFormation();
         return;
      }
      count = RAM[0x420A] - RAM[0x420E];
      acc = count + 2 & 0xF;
      if (acc >= 3) {
         stepFormation();
         return;
      }
      acc = count >> 4 & 0xF;
      if ((RAM[0x41F0 + acc] & 1) != 0) {
         addrLo = RAM[0x420E] & 0xFF;
         addrHi = RAM[0x420F] & 0xFF;
         acc = 0 - addrLo;
         fillStep();
         return;
      }
      stepFormation();
   }

   private static void stepFormation() {
      addrLo = RAM[0x420E] & 0xFF;
      addrHi = RAM[0x420F] & 0xFF;
      ptrLo = RAM[0x4210] & 0xFF;
      ptrHi = RAM[0x4211] & 0xFF;
      acc = RAM[0x420D] & 0xFF;
      if (acc != 0) {
         if ((addrHi & 0x80) != 0) {
            acc = addrLo;
            if ((acc & 0xFF) < (ptrHi & 0xFF)) {
               RAM[0x420D] = 0;
               return;
            }
         }
         if ((RAM[0x425F] & 0xFF & 3) == 0) {
            decPtrLm();
            storeFormationPos();
            return;
         }
      } else if ((addrHi & 0x80) != 0) {
         if ((RAM[0x425F] & 0xFF & 3) == 0) {
            incPtrLm();
            storeFormationPos();
            return;
         }
      } else {
         acc = addrLo;
         if (acc >= ptrLo) {
            RAM[0x420D] = 1;
            return;
         }
         if ((RAM[0x425F] & 0xFF & 3) == 0) {
            incPtrLm();
            storeFormationPos();
         }
      }
   }

   private static void storeFormationPos() {
      RAM[0x420E] = (byte) addrLo;
      RAM[0x420F] = (byte) addrHi;
      acc = 0 - addrLo;
      fillStep();
   }

   private static void fillStep() {
      int pos = 0x4028;
      for (int row = 8; row >= 0; row--) {
         RAM[pos] = (byte) acc;
         pos += 2;
      }
   }

   private static void buildHudBits() {
      int dst = 0x41EA;
      RAM[0x41E8] = 0;
      RAM[0x41E9] = 0;
      // one flag per formation row
      int src = 0x4123;
      temp = 5;
      while (temp >= 0) {
         acc = 0;
         count = 9;
         while (count >= 0) {
            acc |= RAM[src++];
            count--;
         }
         RAM[dst++] = (byte) acc;
         src += 6;
         temp--;
      }
      RAM[dst++] = 0;
      RAM[dst++] = 0;
      RAM[dst++] = 0;
      // one flag per formation column
      src = 0x4123;
      temp = 9;
      while (temp >= 0) {
         acc = 0;
         count = 5;
         while (count >= 0) {
            acc |= RAM[src];
            src += 16;
            count--;
         }
         RAM[dst++] = (byte) acc;
         src -= 95;
         temp--;
      }
      int pos = 0x41FC;
      ptrLo = 34;
      count = 10;
      do {
         if ((RAM[pos--] & 1) != 0) {
            break;
         }
         ptrLo += 16;
      } while (--count != 0);
      if (count == 0) {
         ptrLo = 34;
      }
      pos = 0x41F3;
      ptrHi = 224;
      count = 10;
      while ((RAM[pos++] & 1) == 0) {
         ptrHi -= 16;
         if (--count == 0) {
            break;
         }
      }
      if (count == 0) {
         ptrHi = 224;
      }
      RAM[0x4210] = (byte) ptrLo;
      RAM[0x4211] = (byte) ptrHi;
      pos = 0x41EA;
      acc = 0;
      count = 3;
      while (count >= 0) {
         acc |= RAM[pos++] & 0xFF;
         count--;
      }
      RAM[0x4221] = (byte) (acc ^ 1);
      acc |= RAM[pos++] & 0xFF;
      acc |= RAM[pos] & 0xFF;
      acc ^= 1;
      RAM[0x4220] = (byte) acc;
      acc = 0;
      count = 7;
      while (count >= 1) {
         acc |= spriteRows[count][0];
         count--;
      }
      RAM[0x4226] = (byte) (acc ^ 1);
      count = 7;
      while (count >= 0) {
         acc |= spriteRows[count][1];
         count--;
      }
      acc ^= 1;
      RAM[0x4225] = (byte) acc;
   }

   private static void updateShotCooldown() {
      if ((RAM[0x4200] & 0xFF & 1) == 0) {
         return;
      }
      if ((RAM[0x4208] & 0xFF & 1) != 0) {
         return;
      }
      if ((RAM[0x4006] & 0xFF & 1) == 0) {
         demoFire();
         return;
      }
      acc = RAM[0x4018] & 0xFF;
      if ((acc & 1) != 0) {
         count = RAM[0x4014] & 0xFF ^ 0xFF;
         acc = RAM[0x4011] & 0xFF;
      } else {
         count = RAM[0x4015] & 0xFF ^ 0xFF;
         acc = RAM[0x4010] & 0xFF;
      }
      acc &= count;
      acc &= 0x10;
      if (acc == 0) {
         return;
      }
      RAM[0x4208] = 1;
      RAM[0x41CC] = 1;
      game.soundManager.request(1, 0, true);
   }

   private static void demoFire() {
      if ((RAM[0x425F] & 0xFF & 0x1F) != 0) {
         return;
      }
      RAM[0x4208] = 1;
   }

   private static void updateBombs() {
      int slot = 0x4260;
      for (int n = 6; n >= 0; n--) {
         if (RAM[slot + 0] != 0) {
            RAM[slot + 1] += 2;
            int x = (RAM[slot + 2] & 0xFF) + (RAM[slot + 3] & 0xFF) * 256 + RAM[slot + 4];
            RAM[slot + 2] = (byte) x;
            RAM[slot + 3] = (byte) (x >> 8);
            int column = RAM[slot + 3] & 0xFF;
            if ((RAM[slot + 1] & 0xFF) >= 252 || column >= 240 || column < 16) {
               RAM[slot + 0] = 0;
               RAM[slot + 1] = 0;
               RAM[slot + 3] = 0;
            }
         }
         slot += 5;
      }
   }

   private static void tryFireEnemy() {
      if ((RAM[0x4208] & 1) != 0) {
         acc = RAM[0x4209] - 30 & 0xFF;
         if (acc < 74) {
            count = 6;
            do {
               if (acc >= 7 && acc < 12) {
                  temp = RAM[0x420A] - RAM[0x420E];
                  acc = temp & 0xF;
                  if (acc >= 2 && acc < 13) {
                     count++;
                     ptrLo = (temp & 0xF0) >> 4 | count << 4;
                     addrHi = 0x4100 + (ptrLo & 0xFF) >> 8 & 0xFF;
                     addrLo = 0x4100 + (ptrLo & 0xFF) & 0xFF;
                     if ((RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF & 1) != 0) {
                        game.soundManager.request(2, 0, true);
                        eventCount++;
                        RAM[addrHi << 8 | addrLo & 0xFF] = 0;
                        pushCommand(1, addrLo);
                        RAM[0x420B] = 1;
                        spriteRows[0][1] = 1;
                        spriteRows[0][2] = 0;
                        spriteRows[0][3] = RAM[0x4209] & 0xFF;
                        spriteRows[0][4] = RAM[0x420A] & 0xFF;
                        if ((ptrLo & 0xFF) >= 80) {
                           ptrLo = ((ptrLo & 0x70) >> 4) - 4;
                        } else {
                           ptrLo = 0;
                        }
                        pushCommand(3, ptrLo);
                     }
                  }
                  return;
               }
               acc -= 12;
            } while (--count != 0);
         }
      }
   }

   private static void dodgeCheck() {
      if ((RAM[0x4200] & 1) != 0) {
         int slot = 0x4260;
         for (int n = 6; n >= 0; n--) {
            if (RAM[slot] != 0) {
               if ((RAM[slot + 1] + 31 & 0xFF) < 5) {
                  if ((RAM[0x4202] - RAM[slot + 3] + 2 & 0xFF) < 5) {
                     RAM[slot] = 0;
                     RAM[0x4204] = 1;
                  }
               } else if ((RAM[slot + 1] + 31 & 0xFF) < 14 && (RAM[0x4202] - RAM[slot + 3] + 5 & 0xFF) < 11) {
                  RAM[slot] = 0;
                  RAM[0x4204] = 1;
               }
            }
            slot += 5;
         }
      }
   }

   private static void drawSprites() {
      rowIndex = 0;
      curRow = spriteRows[rowIndex];
      drawBase = 0x4060;
      count = 8;
      do {
         if ((curRow[0] & 1) == 0) {
            if ((curRow[1] & 1) == 0) {
               RAM[drawBase + 3] = (byte) 0xF8;
               RAM[drawBase + 0] = (byte) 0xF8;
            } else {
               RAM[drawBase + 2] = 7;
               acc = curRow[3];
               acc -= 8;
               RAM[drawBase + 3] = (byte) acc;
               acc = curRow[4];
               acc ^= 0xFF;
               acc -= 7;
               RAM[drawBase + 0] = (byte) acc;
               acc = curRow[18];
               RAM[drawBase + 1] = (byte) acc;
            }
         } else {
            acc = curRow[20];
            RAM[drawBase + 2] = (byte) acc;
            acc = curRow[3];
            acc -= 8;
            RAM[drawBase + 3] = (byte) acc;
            acc = curRow[4];
            acc ^= 0xFF;
            acc -= 7;
            RAM[drawBase + 0] = (byte) acc;
            acc = curRow[5] & 0xFF;
            RAM[drawBase + 1] = (byte) (curRow[15] + (tileCodes[acc] & 0xFF));
            if ((tileCodes[acc] & 0x100) != 0) {
               incMem(drawBase + 0);
            }
            if ((tileCodes[acc] & 0x200) != 0) {
               incMem(drawBase + 3);
            }
         }
         rowIndex++;
         if (rowIndex < 8) {
            curRow = spriteRows[rowIndex];
         }
         drawBase += 4;
      } while (--count != 0);
   }

   private static void moveSprites() {
      rowIndex = 0;
      curRow = spriteRows[rowIndex];
      ptrHi = 0;
      ptrLo = 32;
      count = 8;
      do {
         swapAltRegs();
         if ((curRow[1] & 1) != 0) {
            // explosion animation
            acc = curRow[2];
            if (acc == 0) {
               curRow[16] = 4;
               curRow[17] = 4;
               curRow[18] = 28;
               curRow[2]++;
               if (curRow[7] < 112) {
                  RAM[0x41DF] = 7;
               } else {
                  RAM[0x41DF] = 23;
               }
            } else if (acc == 1) {
               curRow[16]--;
               if (curRow[16] == 0) {
                  curRow[16] = 4;
                  curRow[18]++;
                  curRow[17]--;
                  if (curRow[17] == 0) {
                     if (curRow[7] < 112) {
                        curRow[1] = 0;
                     } else {
                        curRow[16] = 50;
                        acc = (RAM[0x422D] & 0xFF) + 32;
                        curRow[18] = acc;
                        curRow[2]++;
                     }
                  }
               }
            } else if (acc == 2) {
               curRow[16]--;
               if (curRow[16] == 0) {
                  curRow[1] = 0;
               }
            }
         } else if ((curRow[0] & 1) != 0) {
            // diving alien state machine
            switch (curRow[2]) {
               case 0:
                  curRow[23] = 0;
                  RAM[0x41C2] = 1;
                  setFormationPos();
                  ptrLo = curRow[7];
                  ptrHi = 1;
                  pushCommand(ptrHi, ptrLo);
                  acc = ptrLo;
                  acc &= 0x70;
                  acc >>= 3;
                  ptrLo = acc;
                  ptrHi = 0;
                  addrHi = 0x1DD5 + (ptrHi << 8 | ptrLo & 0xFF) >> 8 & 0xFF;
                  addrLo = 0x1DD5 + (ptrHi << 8 | ptrLo & 0xFF) & 0xFF;
                  acc = RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF;
                  curRow[20] = acc;
                  incPtrLm();
                  acc = RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF;
                  curRow[24] = acc;
                  acc = ptrLo;
                  if ((acc & 0xFF) == 14) {
                     curRow[15] = 24;
                     acc = 0;
                     if ((spriteRows[rowIndex + 1][0] & 1) != 0) {
                        acc++;
                     }
                     if ((spriteRows[rowIndex + 2][0] & 1) != 0) {
                        acc++;
                     }
                     RAM[0x422A] = (byte) acc;
                  } else {
                     curRow[15] = 0;
                  }
                  curRow[16] = 3;
                  curRow[17] = 12;
                  curRow[19] = 0;
                  curRow[2]++;
                  if ((curRow[6] & 1) == 0) {
                     curRow[5] = 12;
                     break;
                  }
                  curRow[5] = 244;
                  break;
               case 1:
               case 11:
                  addrLo = curRow[19];
                  addrHi = 0x1E;
                  acc = curRow[3] + (RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF) & 0xFF;
                  curRow[3] = acc;
                  addrLo++;
                  if ((curRow[6] & 1) == 0) {
                     acc = curRow[4] + (RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF) & 0xFF;
                     curRow[4] = acc;
                     acc += 7;
                     if ((acc & 0xFF) < 14) {
                        curRow[2] = 5;
                        break;
                     }
                     addrLo++;
                     curRow[19] = addrLo;
                     curRow[16]--;
                     if (curRow[16] != 0) {
                        break;
                     }
                     curRow[16] = 4;
                     curRow[5]--;
                     curRow[17]--;
                     if (curRow[17] != 0) {
                        break;
                     }
                     curRow[2]++;
                     break;
                  }
                  acc = curRow[4] - (RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF) & 0xFF;
                  curRow[4] = acc;
                  acc += 7;
                  if ((acc & 0xFF) < 14) {
                     curRow[2] = 5;
                     break;
                  }
                  addrLo++;
                  curRow[19] = addrLo;
                  curRow[16]--;
                  if (curRow[16] != 0) {
                     break;
                  }
                  curRow[16] = 4;
                  curRow[5]++;
                  curRow[17]--;
                  if (curRow[17] != 0) {
                     break;
                  }
                  curRow[2]++;
                  break;
               case 2:
                  curRow[3]++;
                  if ((curRow[7] & 0x70) == 96) {
                     if ((spriteRows[1][0] & 1) == 0) {
                        setDiveTarget();
                        break;
                     }
                     acc = spriteRows[1][25];
                     startDiveArc();
                     break;
                  }
                  setDiveTarget();
                  break;
               case 3:
                  curRow[3]++;
                  rotateVector();
                  acc = curRow[9] + curRow[25] & 0xFF;
                  curRow[4] = acc;
                  acc += 7;
                  if ((acc & 0xFF) < 14) {
                     curRow[2]++;
                     curRow[2]++;
                     break;
                  }
                  acc = curRow[3] & 0xFF;
                  fReg = (acc & 0xFF) + 72 < 256 ? 0 : 1;
                  acc += 72;
                  if ((fReg & 1) != 0) {
                     curRow[2]++;
                     break;
                  }
                  if ((RAM[0x4200] & 0xFF & 1) == 0) {
                     break;
                  }
                  aimSprite();
                  if ((RAM[0x422B] & 0xFF & 1) != 0) {
                     break;
                  }
                  addrLo = RAM[0x4213] & 0xFF;
                  addrHi = RAM[0x4214] & 0xFF;
                  acc = curRow[3] & 0xFF;
                  do {
                     if ((acc & 0xFF) == addrHi) {
                        dropBomb();
                        break;
                     }
                     acc += 25;
                     addrLo--;
                  } while (addrLo != 0);
                  break;
               case 4:
                  acc = (RAM[0x425F] & 0xFF & 1) + curRow[3] + 1 & 0xFF;
                  curRow[3] = acc;
                  acc -= 6;
                  if ((acc & 0xFF) < 3) {
                     curRow[2]++;
                     break;
                  }
                  rotateVector();
                  acc = curRow[25];
                  if ((acc & 0x80) != 0) {
                     fReg = (acc & 0xFF) + curRow[9] < 256 ? 0 : 1;
                     acc += curRow[9];
                     if ((fReg & 1) != 0) {
                        curRow[4] = acc;
                        break;
                     }
                     curRow[2]++;
                     break;
                  }
                  fReg = (acc & 0xFF) + curRow[9] < 256 ? 0 : 1;
                  acc += curRow[9];
                  if ((fReg & 1) != 0) {
                     curRow[2]++;
                     break;
                  }
                  curRow[4] = acc;
                  break;
               case 5:
                  curRow[3] = 8;
                  curRow[23]++;
                  curRow[5] = 0;
                  if ((curRow[7] & 0x70) == 112) {
                     if ((RAM[0x422A] & 0xFF) != 0) {
                        acc = 0;
                        if ((spriteRows[rowIndex + 1][0] & 1) != 0) {
                           acc++;
                        }
                        if ((spriteRows[rowIndex + 2][0] & 1) != 0) {
                           acc++;
                        }
                        RAM[0x422A] = (byte) acc;
                        chooseDiveExit();
                        break;
                     }
                     curRow[0] = 0;
                     acc = RAM[0x421E] & 0xFF;
                     acc++;
                     if ((acc & 0xFF) >= 3) {
                        acc = 2;
                     }
                     RAM[0x421E] = (byte) acc;
                     break;
                  }
                  chooseDiveExit();
                  break;
               case 6:
                  count = curRow[3];
                  count++;
                  setFormationPos();
                  acc = curRow[3] & 0xFF;
                  curRow[3] = count & 0xFF;
                  acc -= count;
                  if ((acc & 0xFF) == 0) {
                     returnToFormation();
                     break;
                  }
                  if ((acc & 0xFF) < 25 && (acc & 1) == 0) {
                     if ((curRow[6] & 1) == 0) {
                        curRow[5]++;
                        break;
                     }
                     curRow[5]--;
                  }
                  break;
               case 7: {
                  curRow[3]++;
                  acc = RAM[0x4202] & 0xFF;
                  acc -= curRow[4];
                  fReg = (acc & 0xFF) != 0 ? 1 : 0;
                  acc = 0 - acc;
                  int carry = (fReg & 1) != 0 ? 1 : 0;
                  fReg = (acc & 0x80) != 0 ? 1 : 0;
                  acc = acc << 1 | carry;
                  ptrLo = acc;
                  int diff = acc - acc - (fReg & 1);
                  fReg = (diff & 0x100) != 0 ? 1 : 0;
                  acc = diff;
                  ptrHi = acc;
                  carry = (fReg & 1) != 0 ? 1 : 0;
                  fReg = (ptrLo & 0x80) != 0 ? 1 : 0;
                  ptrLo = ptrLo << 1 | carry;
                  carry = (fReg & 1) != 0 ? 1 : 0;
                  fReg = (ptrHi & 0x80) != 0 ? 1 : 0;
                  ptrHi = ptrHi << 1 | carry;
                  addrHi = curRow[4] & 0xFF;
                  addrLo = curRow[9];
                  addrHi = (addrHi << 8 | addrLo & 0xFF) - (ptrHi << 8 | ptrLo & 0xFF) >> 8 & 0xFF;
                  addrLo = (addrHi << 8 | addrLo & 0xFF) - (ptrHi << 8 | ptrLo & 0xFF) & 0xFF;
                  curRow[4] = addrHi;
                  curRow[9] = addrLo;
                  curRow[16]--;
                  if (curRow[16] == 0) {
                     curRow[2]++;
                  }
                  break;
               }
               case 8:
                  curRow[3]++;
                  if ((curRow[3] - 96 & 0xFF) >= 64) {
                     setDiveTarget();
                     curRow[24] = 3;
                     curRow[16] = 100;
                     break;
                  }
                  acc = curRow[4] & 0xFF;
                  acc -= 96;
                  if ((acc & 0xFF) < 64) {
                     curRow[2]++;
                     curRow[2]++;
                     curRow[16] = 3;
                     curRow[17] = 12;
                     curRow[5] = 0;
                     curRow[19] = 0;
                     acc = RAM[0x4202] & 0xFF;
                     fReg = acc < (curRow[4] & 0xFF) ? 1 : 0;
                     acc -= curRow[4] & 0xFF;
                     if ((fReg & 1) == 0) {
                        curRow[6] = 0;
                        break;
                     }
                     curRow[6] = 1;
                     break;
                  }
                  setDiveTarget();
                  curRow[24] = 3;
                  curRow[16] = 100;
                  break;
               case 9:
                  curRow[3]++;
                  rotateVector();
                  acc = curRow[23];
                  if (acc == 4) {
                     acc = RAM[0x425F] & 0xFF;
                     acc &= 1;
                     if (acc == 0) {
                        diveStep();
                        break;
                     }
                     trackPlayer();
                     break;
                  }
                  if (acc >= 4) {
                     trackPlayer();
                     break;
                  }
                  diveStep();
                  break;
               case 10:
                  addrLo = curRow[19];
                  addrHi = 0x1E;
                  acc = curRow[3];
                  acc -= RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF;
                  curRow[3] = acc;
                  addrLo++;
                  if ((curRow[6] & 1) != 0) {
                     curRow[4] += RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF;
                     addrLo++;
                     curRow[19] = addrLo;
                     curRow[16]--;
                     if (curRow[16] == 0) {
                        curRow[16] = 4;
                        curRow[5]++;
                        curRow[17]--;
                        if (curRow[17] == 0) {
                           curRow[2]++;
                           curRow[16] = 3;
                           curRow[17] = 12;
                           curRow[5] = 244;
                           curRow[19] = 0;
                        }
                     }
                     break;
                  }
                  curRow[4] -= RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF;
                  addrLo++;
                  curRow[19] = addrLo;
                  curRow[16]--;
                  if (curRow[16] == 0) {
                     curRow[16] = 4;
                     curRow[5]--;
                     curRow[17]--;
                     if (curRow[17] == 0) {
                        curRow[2]++;
                        curRow[16] = 3;
                        curRow[17] = 12;
                        curRow[5] = 12;
                        curRow[19] = 0;
                     }
                  }
                  break;
               case 12:
                  curRow[3]++;
                  curRow[2] = 8;
                  setDiveTarget();
                  curRow[24] = 3;
                  curRow[16] = 100;
                  break;
               case 13:
                  acc = curRow[7];
                  acc ^= 0xFF;
                  acc &= 3;
                  count = acc;
                  acc++;
                  curRow[20] = acc;
                  acc <<= 4;
                  acc += 140;
                  curRow[3] = acc;
                  curRow[16] = 24;
                  curRow[2]++;
                  curRow[15] = 0;
                  acc = count;
                  if ((acc & 0xFF) == 0) {
                     curRow[15] = 24;
                  }
                  break;
               case 14:
                  curRow[4]++;
                  curRow[16]--;
                  if (curRow[16] == 0) {
                     pushCommand(6, curRow[7] + 75);
                     curRow[2]++;
                  }
                  break;
               case 15:
                  acc = curRow[4] - 200;
                  if ((acc & 0xFF) >= 5) {
                     curRow[4]++;
                  }
                  break;
               default:
                  break;
            }
         }
         swapAltRegs();
         rowIndex++;
         if (rowIndex < 8) {
            curRow = spriteRows[rowIndex];
         }
      } while (--count != 0);
   }

   private static void setDiveTarget() {
      count = RAM[0x4202] & 0xFF;
      acc = curRow[4] & 0xFF;
      fReg = acc < count ? 1 : 0;
      acc -= count;
      if ((fReg & 1) != 0) {
         acc = (acc & 0xFF) >> 1 | (fReg & 1) << 7;
         acc -= 16;
         if ((acc & 0xFF) >= 208) {
            acc = 208;
         }
         if ((acc & 0xFF) < 144) {
            acc = 144;
         }
         startDiveArc();
         return;
      }
      acc &= 0xFF;
      acc >>= 1;
      acc += 16;
      if ((acc & 0xFF) < 48) {
         acc = 48;
      }
      if ((acc & 0xFF) >= 112) {
         acc = 112;
      }
      startDiveArc();
   }

   private static void startDiveArc() {
      curRow[25] = acc;
      curRow[9] = curRow[4] - acc & 0xFF;
      curRow[26] = 0;
      curRow[27] = 0;
      curRow[28] = 0;
      curRow[2]++;
   }

   private static void chooseDiveExit() {
      if ((RAM[0x4200] & 0xFF & 1) == 0) {
         curRow[2]++;
         return;
      }
      if ((RAM[0x4224] & 0xFF) == 0 && (RAM[0x4221] & 0xFF) == 0) {
         curRow[2]++;
         return;
      }
      acc = curRow[4] & 0xFF;
      acc >>= 1;
      temp = acc;
      randomStep();
      acc &= 0x1F;
      acc += temp;
      acc += 32;
      curRow[4] = acc;
      curRow[16] = 40;
      curRow[2]++;
      curRow[2]++;
   }

   private static void returnToFormation() {
      curRow[0] = 0;
      addrLo = curRow[7];
      RAM[0x4100 + (addrLo & 0xFF)] = 1;
      pushCommand(0, addrLo);
   }

   private static void diveStep() {
      acc = curRow[9] + curRow[25];
      curRow[4] = acc;
      acc += 7;
      if ((acc & 0xFF) < 14) {
         curRow[2] = 5;
         return;
      }
      acc = curRow[3];
      fReg = acc + 64 < 256 ? 0 : 1;
      acc += 64;
      if ((fReg & 1) != 0) {
         curRow[2] = 4;
         return;
      }
      curRow[16]--;
      if (curRow[16] == 0) {
         curRow[2]--;
         return;
      }
      if ((RAM[0x4200] & 0xFF & 1) == 0) {
         return;
      }
      aimSprite();
      if ((RAM[0x422B] & 0xFF & 1) != 0) {
         return;
      }
      addrLo = RAM[0x4213] & 0xFF;
      addrHi = RAM[0x4214] & 0xFF;
      acc = curRow[3] & 0xFF;
      do {
         if ((acc & 0xFF) == addrHi) {
            dropBomb();
            return;
         }
         acc += 25;
         addrLo--;
      } while (addrLo != 0);
   }

   private static void trackPlayer() {
      acc = RAM[0x4202] & 0xFF;
      fReg = acc < curRow[9] ? 1 : 0;
      acc -= curRow[9];
      if ((fReg & 1) == 0) {
         curRow[9]++;
      } else {
         curRow[9]--;
      }
      diveStep();
   }

   private static void setFormationPos() {
      curRow[3] = 124 - ((curRow[7] & 0x70) >> 2) * 3;
      curRow[4] = ((curRow[7] & 0xF) << 4) + 7 + (RAM[0x420E] & 0xFF);
   }

   private static void rotateVector() {
      count = (curRow[24] & 3) + 1;
      addrHi = curRow[25];
      addrLo = curRow[26];
      ptrHi = curRow[27];
      ptrLo = curRow[28];
      do {
         addrHi &= 0xFF;
         addrLo &= 0xFF;
         ptrHi &= 0xFF;
         ptrLo &= 0xFF;
         temp = addrHi;
         acc = addrLo << 1;
         if (acc > 255) {
            addrHi--;
         }
         acc &= 0xFF;
         ptrHi += acc;
         if (ptrHi > 255) {
            addrHi++;
         }
         if (addrHi == 128) {
            addrHi = temp;
         }
         temp = addrLo;
         acc = -addrHi & 0xFF;
         acc <<= 1;
         if (acc > 255) {
            addrLo--;
         }
         acc &= 0xFF;
         ptrLo += acc;
         if (ptrLo > 255) {
            addrLo++;
         }
         if (addrLo == 128) {
            addrLo = temp;
         }
      } while (--count != 0);
      curRow[25] = (byte) addrHi;
      curRow[26] = (byte) addrLo;
      curRow[27] = (byte) ptrHi;
      curRow[28] = (byte) ptrLo;
   }

   private static void aimSprite() {
      ptrHi = 240 - curRow[3] & 0xFF;
      if (ptrHi == 0) {
         ptrHi = 1;
      }
      acc = RAM[0x4202] & 0xFF;
      fReg = acc < (curRow[4] & 0xFF) ? 1 : 0;
      acc -= curRow[4] & 0xFF;
      if ((fReg & 1) == 0) {
         temp = (acc & 0xFF) * 128 / (ptrHi & 0xFF);
         acc = temp;
         if ((acc & 0x80) != 0) {
            acc = 128;
         }
         acc >>= 5;
         acc &= 7;
         curRow[5] = acc;
         return;
      }
      acc = 0 - acc;
      temp = (acc & 0xFF) * 128 / (ptrHi & 0xFF);
      acc = temp;
      if ((acc & 0x80) != 0) {
         acc = 128;
      }
      acc >>= 5;
      acc &= 7;
      acc = 0 - acc;
      curRow[5] = acc;
   }

   private static void dropBomb() {
      ptrHi = 0;
      ptrLo = 5;
      addrHi = 0x42;
      addrLo = 0x60;
      count = 7;
      do {
         if ((RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF & 1) == 0) {
            RAM[addrHi << 8 | addrLo & 0xFF] = 1;
            incPtrLm();
            RAM[addrHi << 8 | addrLo & 0xFF] = (byte) curRow[3];
            ptrHi = 240 - (RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF);
            if (ptrHi == 0) {
               ptrHi = 1;
            }
            incPtrLm();
            incPtrLm();
            RAM[addrHi << 8 | addrLo & 0xFF] = (byte) curRow[4];
            incPtrLm();
            acc = RAM[0x4202] & 0xFF;
            fReg = acc < (curRow[4] & 0xFF) ? 1 : 0;
            acc -= curRow[4] & 0xFF;
            if ((fReg & 1) == 0) {
               bombSpeed();
               RAM[addrHi << 8 | addrLo & 0xFF] = (byte) acc;
               return;
            }
            acc = 0 - acc;
            bombSpeed();
            acc = 0 - acc;
            RAM[addrHi << 8 | addrLo & 0xFF] = (byte) acc;
            return;
         }
         addrHi = (addrHi << 8 | addrLo & 0xFF) + (ptrHi << 8 | ptrLo & 0xFF) >> 8 & 0xFF;
         addrLo = (addrHi << 8 | addrLo & 0xFF) + (ptrHi << 8 | ptrLo & 0xFF) & 0xFF;
      } while (--count != 0);
   }

   private static void bombSpeed() {
      temp = (acc & 0xFF) * 128 / (ptrHi & 0xFF);
      randomStep();
      acc &= 0x1F;
      acc += temp;
      acc += 6;
      if ((acc & 0x80) != 0) {
         acc = 127;
      }
   }

   private static void checkPlayerHit() {
      acc = RAM[0x4208] & 0xFF;
      if ((acc & 1) == 0) {
         return;
      }
      rowIndex = 1;
      curRow = spriteRows[rowIndex];
      count = 7;
      do {
         swapAltRegs();
         if ((curRow[0] & 1) != 0 && (curRow[3] - RAM[0x4209] + 2 & 0xFF) < 6 && (curRow[4] - RAM[0x420A] + 5 & 0xFF) < 12) {
            RAM[0x420B] = 1;
            killAlien();
         }
         swapAltRegs();
         rowIndex++;
         if (rowIndex < 8) {
            curRow = spriteRows[rowIndex];
         }
      } while (--count != 0);
   }

   private static void killAlien() {
      curRow[0] = 0;
      curRow[1] = 1;
      curRow[2] = 0;
      ptrHi = 3;
      ptrLo = 4;
      setPairHi(0x350);
      acc = curRow[7];
      do {
         if ((acc & 0xFF) < (temp & 0xFF)) {
            pushCommand(ptrHi, ptrLo);
            game.soundManager.request(2, 0, true);
            eventCount++;
            return;
         }
         ptrLo++;
         acc -= 16;
      } while (--count != 0);
      RAM[0x422B] = 1;
      RAM[0x422C] = (byte) 0xF0;
      acc = RAM[0x422A] & 0xFF;
      if (acc == 2 && (spriteRows[rowIndex + 1][0] & 1) == 0 && (spriteRows[rowIndex + 2][0] & 1) == 0) {
         acc++;
      }
      RAM[0x422D] = (byte) acc;
      acc += ptrLo;
      ptrLo = acc;
      pushCommand(ptrHi, ptrLo);
      game.soundManager.request(3, 0, true);
      eventCount++;
   }

   private static void checkDiveStart() {
      if ((RAM[0x4200] & 1) == 0) {
         return;
      }
      rowIndex = 1;
      curRow = spriteRows[rowIndex];
      count = 7;
      do {
         swapAltRegs();
         if ((curRow[0] & 1) != 0) {
            if ((curRow[3] + 31 + 2 & 0xFF) < 5) {
               if ((RAM[0x4202] - curRow[4] + 7 & 0xFF) < 15) {
                  RAM[0x4204] = 1;
                  killAlien();
               }
            } else if ((curRow[3] + 31 + 2 - 5 & 0xFF) < 12 && (RAM[0x4202] - curRow[4] + 10 & 0xFF) < 21) {
               RAM[0x4204] = 1;
               killAlien();
            }
         }
         swapAltRegs();
         rowIndex++;
         if (rowIndex < 8) {
            curRow = spriteRows[rowIndex];
         }
      } while (--count != 0);
   }

   private static void playerDied() {
      if ((RAM[0x4204] & 1) == 0) {
         return;
      }
      game.soundManager.request(4, 0, true);
      game.screen.shake();
      RAM[0x4204] = 0;
      RAM[0x4200] = 0;
      RAM[0x4201] = 1;
      RAM[0x4205] = 10;
      RAM[0x4206] = 4;
      pushCommand(2, 5);
      acc = RAM[0x421A] & 0xFF;
      if (acc != 0) {
         acc--;
      }
      RAM[0x421A] = (byte) acc;
      RAM[0x421D]--;
      if (RAM[0x421D] >= 6) {
         RAM[0x421D] = 5;
      }
      if ((RAM[0x4006] & 0xFF & 1) == 0) {
         return;
      }
      RAM[0x6803] = 1;
   }

   private static void updateShipExplosion() {
      if ((RAM[0x4201] & 0xFF & 1) == 0) {
         return;
      }
      RAM[0x4205]--;
      if (RAM[0x4205] != 0) {
         return;
      }
      RAM[0x4205] = 10;
      pushCommand(2, RAM[0x4206]);
      RAM[0x4206]--;
      if (RAM[0x4206] != 0) {
         return;
      }
      RAM[0x4201] = 0;
      RAM[0x6803] = 0;
   }

   private static void updateReload() {
      if ((RAM[0x4228] & 0xFF & 1) == 0) {
         return;
      }
      RAM[0x4228] = 0;
      if ((RAM[0x4220] & 0xFF & 1) != 0) {
         return;
      }
      addrLo = RAM[0x421A] & 0xFF;
      addrHi = RAM[0x421B] & 0xFF;
      acc = addrHi;
      fReg = (acc & 0xFF) + (addrLo & 0xFF) < 256 ? 0 : 1;
      acc += addrLo;
      acc = (acc & 0xFF) >> 1 | (fReg & 1) << 7;
      if ((acc & 0xFF) >= 4) {
         acc = 3;
      }
      acc++;
      count = acc & 0xFF;
      rowIndex = 7;
      curRow = spriteRows[rowIndex];
      do {
         if ((spriteRows[rowIndex][0] | spriteRows[rowIndex][1]) == 0) {
            acc = RAM[0x4215] & 0xFF;
            curRow[6] = acc;
            if (acc != 0) {
               addrHi = 0x41;
               addrLo = 0xF3;
               setPairHi(10);
               acc = 1;
               do {
                  fReg = acc == (RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF) ? 0x40 : 0;
                  incPtrLm();
                  decPtrHi();
                  fReg |= getPairHi() != 0 ? 4 : 0;
               } while (getPairHi() != 0 && (fReg & 0x40) == 0);
               if ((fReg & 0x40) == 0) {
                  return;
               }
               if ((fReg & 4) == 0) {
                  return;
               }
               ptrLo = 0x41;
               addrLo--;
               findDiverRow();
               return;
            }
            addrHi = 0x41;
            addrLo = 0xFC;
            setPairHi(10);
            acc = 1;
            do {
               fReg = acc == (RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF) ? 0x40 : 0;
               decPtrLm();
               decPtrHi();
               fReg |= getPairHi() != 0 ? 4 : 0;
            } while (getPairHi() != 0 && (fReg & 0x40) == 0);
            if ((fReg & 0x40) == 0) {
               return;
            }
            if ((fReg & 4) == 0) {
               return;
            }
            ptrLo = 0x3F;
            addrLo++;
            findDiverRow();
            return;
         }
         rowIndex--;
         if (rowIndex >= 0) {
            curRow = spriteRows[rowIndex];
         }
      } while (--count != 0);
   }

   private static void findDiverRow() {
      if ((RAM[0x41EF] & 0xFF & 1) == 0) {
         findDiverLower();
         return;
      }
      ptrHi = 4;
      addrHi = 0x41;
      addrLo = (addrLo & 0xF) + 80;
      scanDiverColumn();
   }

   private static void scanDiverColumn() {
      do {
         count = ptrHi;
         do {
            if ((RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF & 1) != 0) {
               launchDiver();
               return;
            }
            addrLo -= 16;
            count--;
         } while ((count & 0xFF) != 0);
         addrLo += ptrLo;
         temp--;
      } while ((temp & 0xFF) != 0);
   }

   private static void findDiverLower() {
      ptrHi = 5;
      addrHi = 0x41;
      addrLo = (addrLo & 0xF) + 96;
      ptrLo += 16;
      scanDiverColumn();
   }

   private static void launchDiver() {
      RAM[addrHi << 8 | addrLo & 0xFF] = 0;
      curRow[7] = addrLo;
      curRow[0] = 1;
      curRow[2] = 0;
      pushCommand(1, addrLo);
      game.soundManager.request(6, 0, true);
   }

   private static void updatePlayerRange() {
      addrLo = RAM[0x420E] & 0xFF;
      addrHi = RAM[0x420F] & 0xFF;
      ptrLo = RAM[0x4210] & 0xFF;
      ptrHi = RAM[0x4211] & 0xFF;
      if ((addrHi & 0x80) != 0) {
         acc = addrLo - ptrHi;
         if ((acc & 0xFF) >= 28) {
            randomStep();
            RAM[0x4215] = (byte)(acc & 0x01);
            return;
         } else {
            RAM[0x4215] = 0;
            return;
         }
      } else {
         acc = ptrLo - addrLo;
         if ((acc & 0xFF) >= 28) {
            randomStep();
            RAM[0x4215] = (byte)(acc & 0x01);
            return;
         } else {
            RAM[0x4215] = 0x01;
            return;
         }
      }
   }

   private static void aiShoot() {
      if ((RAM[0x4220] & 0xFF & 1) != 0) {
         return;
      } else if ((RAM[0x4200] & 0xFF & 1) == 0) {
         return;
      } else if ((RAM[0x4229] & 0xFF & 1) == 0) {
         return;
      }
      RAM[0x4229] = 0;

      if (((spriteRows[1][0] | spriteRows[1][1]) & 1) != 0) {
         return;
      } else {
         acc = RAM[0x4215] & 0xFF;
         temp = acc;
         if ((acc & 0x01) != 0) {
            spawnSecond();
            return;
         }
         addrHi = 0x41;
         addrLo = 0x79;
         count = 4;
         do {
            if ((RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF & 1) != 0) {
                    rowIndex = 1;
                    curRow = spriteRows[rowIndex];
                launchLeader();
                    acc = addrLo;
                    acc = acc - 15;
                    addrLo = acc;
                launchEscorts(-1);
                return;
            }
            addrLo--;
         } while (--count != 0);

         addrLo = 0x6A;
         count = 4;
         do {
            if ((RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF & 1) != 0) {
               launchInFreeSlot();
               return;
            }
            addrLo--;
         } while (--count != 0);
      }
   }

   private static void launchInFreeSlot() {
      rowIndex = 7;
      curRow = spriteRows[rowIndex];
      count = 4;
      do {
         acc = curRow[0];
         acc = acc | curRow[1];  // slot not in use
         if (acc == 0) {
            launchLeader();
            return;
         }
         rowIndex--;
         if (rowIndex >= 0) {
            curRow = spriteRows[rowIndex];
         }
      } while (--count != 0);
   }

   private static void launchLeader() {
      RAM[addrHi << 8 | addrLo & 0xFF] = 0;
      curRow[0] = 1;
      curRow[2] = 0;
      curRow[6] = temp;
      curRow[7] = addrLo;
      pushCommand(1, addrLo);
      game.soundManager.request(0x06, 0, true);
   }

   private static void launchEscorts(int step) {
      otherIndex = 2;
      otherRow = spriteRows[otherIndex];
      count = 3;
      temp = 2;
      do {
         if ((RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF & 1) != 0) {
            spawnEscort();
            otherIndex++;
            if (otherIndex < 7) {
               otherRow = spriteRows[otherIndex];
            }
            temp--;
            if ((temp & 0xFF) == 0) {
               count = 1;
            }
         }
         addrLo += step;
      } while (--count != 0);

   }

   private static void spawnEscort() {
      if ((otherRow[0] & 1) != 0) {
         return;
      }
      if ((otherRow[1] & 1) != 0) {
         return;
      }
      RAM[addrHi << 8 | addrLo & 0xFF] = 0;
      otherRow[0] = 1;
      otherRow[2] = 0;
      otherRow[6] = curRow[6];
      otherRow[7] = addrLo & 0xFF;
      pushCommand(1, addrLo);
      game.soundManager.request(0x06, 0, true);
   }

   private static void spawnSecond() {
      addrHi = 0x41;
      addrLo = 0x76;
      count = 4;
      do {
         if ((RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF & 1) != 0) {
            rowIndex = 1;
            curRow = spriteRows[rowIndex];
            launchLeader();
            acc = addrLo;
            acc = acc - 17;
            addrLo = acc;
            launchEscorts(+1);
            return;
         }
         addrLo++;
      } while (--count != 0);

      addrLo = 0x65;
      count = 4;
      do {
         if ((RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF & 1) != 0) {
            launchInFreeSlot();
            return;
         }
         addrLo++;
      } while (--count != 0);
   }

   private static void tickAnimTimer() {
      if ((RAM[0x4200] & 0xFF & 1) == 0) {
         return;
      }
      if ((RAM[0x422B] & 0xFF & 1) != 0) {
         return;
      }
      RAM[0x4218]--;
      if (RAM[0x4218] != 0) {
         return;
      }
      RAM[0x4218] = 0x3C;
      RAM[0x4219]--;
      if (RAM[0x4219] != 0) {
         return;
      }
      RAM[0x4219] = 0x14;
      if (RAM[0x421A] < 7) {
         RAM[0x421A]++;
         return;
      }
      RAM[0x421A] = 7;
   }

   private static void updateShipAnim() {
      if ((RAM[0x4200] & 0xFF & 1) == 0) {
         return;
      }
      if ((RAM[0x4220] & 0xFF & 1) != 0) {
         return;
      }
      if ((RAM[0x422B] & 0xFF & 1) != 0) {
         return;
      }
      addrLo = RAM[0x421A] & 0xFF;
      addrHi = RAM[0x421B] & 0xFF;
      acc = addrHi;
      if (acc < 2) {
         acc = 0;
      }
      acc = acc + addrLo;
      acc = acc & 0x0F;
      acc++;
      count = acc;
      addrHi = 0x42;
      addrLo = 0x4A;
      ptrHi = 0x15;
      ptrLo = 0xCA;
      decMem(addrHi << 8 | addrLo & 0xFF);
      if ((RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF) != 0) {
            RAM[0x4228] = 0;
         return;
      }
      temp = 0;
      acc = RAM[ptrHi << 8 | ptrLo & 0xFF] & 0xFF;
      RAM[addrHi << 8 | addrLo & 0xFF] = (byte) acc;
      do {
         incPtrLm();
         incPtrJk();
         decMem(addrHi << 8 | addrLo & 0xFF);
         if ((RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF) == 0) {
            acc = RAM[ptrHi << 8 | ptrLo & 0xFF] & 0xFF;
            RAM[addrHi << 8 | addrLo & 0xFF] = (byte) acc;
            temp++;
         }
         count--;
      } while ((count&0xFF) != 0);
      acc = temp;
      if ((acc&0xFF) == 0) {
         return;
      }
     RAM[0x4228] = 1;

   }

   private static void updateBonus() {

      if ((RAM[0x4200] & 0xFF & 1) == 0) {
         return;
      }
      if ((RAM[0x41EF] & 0xFF & 1) == 0) {
         return;
      }
      if ((RAM[0x422B] & 0xFF & 1) != 0) {
         return;
      }
      if ((RAM[0x4006] & 0xFF & 1) == 0) {
         bonusSoundMiss();
         return;
      }
      RAM[0x4245]--;
      if (RAM[0x4245] != 0) {
         return;
      }
      RAM[0x4245] = 0x3C;
      if ((RAM[0x4221] & 0xFF & 1) != 0) {
         setSoundTone2();
         return;
      }
      RAM[0x4246]--;
      if (RAM[0x4246] != 0) {
         return;
      }
      RAM[0x4246]++;

      addrLo = RAM[0x4177] & 0xFF;
      addrHi = RAM[0x4178] & 0xFF;
      acc = addrHi;
      acc = acc + addrLo;
      acc = acc & 0x03;
      temp = acc;
        addrLo = RAM[0x421A] & 0xFF;
        addrHi = RAM[0x421B] & 0xFF;
        acc = addrHi;
        acc = acc + addrLo;
      if ((acc & 0xFF) == 0) {
         return;
      }
      acc = acc >> 2;
      acc = acc & 0x03;

      acc = (acc ^ 0xFF);
      acc = acc + 0x0A;

      acc = acc - temp;
      RAM[0x4246] = (byte) acc;
      setSoundFreq();
   }

   private static void setSoundFreq() {
      RAM[0x422F] = (byte) (acc << 2 | ((acc & 0xFF) >> 6));
      RAM[0x424A] = (byte) (acc  << 1  | ((acc & 0xFF) >> 7));
      RAM[0x422E] = 1;
   }

   private static void setSoundTone2() {
      acc = 2;
      setSoundFreq();
   }

   private static void bonusSoundMiss() {
      addrHi = 0x42;
      addrLo = 0x45;
      decMem(addrHi<< 8 | addrLo & 0xFF);
      if ((RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF)!=0) {
         return;
      }
      RAM[addrHi << 8 | addrLo & 0xFF] = 0x3C;
      incPtrLm();
      decMem(addrHi<< 8 | addrLo & 0xFF);
      if ((RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF)!=0) {
         return;
      }
      RAM[addrHi<< 8 | addrLo & 0xFF] = 0x05;
      RAM[0x422F] = 0x5A;
      RAM[0x424A] = 0x2D;
      RAM[0x422E] = 1;
   }

   private static void tickSoundDelay() {
      if ((RAM[0x422E] & 1) == 0) {
         return;
      }

      RAM[0x422F]--;
      if (RAM[0x422F] != 0) {
         return;
      }

      RAM[0x422E] = 0x00;
      if ((RAM[0x4200] & 0xFF & 1) == 0) {
         return;
      }
      if ((RAM[0x41EF] & 0xFF & 1) == 0) {
         return;
      }
      RAM[0x4229] = 1;
   }

   private static void computeSlots() {
         addrHi = 0x41;
         addrLo = 0xE8;
         count = 4;
        acc = RAM[0x421B] & 0xFF;
        if (acc != 0) {
              scanSlotB();
          } else {
              ptrLo = 0x01;
              ptrHi = 0x84;
            scanSlot();
              }
   }

    private static void scanSlot() {
      while ((RAM[addrHi << 8 | addrLo& 0xFF] & 0xFF & 1) == 0) {
          incPtrLm();

          if ((RAM[addrHi << 8 | addrLo& 0xFF] & 0xFF & 1) != 0) {
              break;
          } else {
              incPtrLm();
              ptrLo++;
              count--;
         if ((count&0xFF)==0) {
                     break;
              }
          }
      }
        RAM[0x4213] = (byte)ptrLo;
        RAM[0x4214] = (byte)ptrHi;
    }

   private static void scanSlotB() {
        ptrLo = 0x02;
        ptrHi = 0x9D;
        scanSlot();
   }

   private static void checkDiveEnd() {
      if ((RAM[0x4220] & 0xFF & 1) == 0) {
         return;
      }
      if ((RAM[0x4225] & 0xFF & 1) == 0) {
         return;
      }
      if ((RAM[0x4222] & 0xFF & 1) != 0) {
         return;
      }

      RAM[0x4222] = 1;
      RAM[0x4223] = 0;
   }

   private static void updatePlayerDeath() {
        if ((RAM[0x4222] & 1) == 0) {
            return;
      }
      RAM[0x4223]--;
      if (RAM[0x4223] != 0) {
            return;
      }

      RAM[0x4222] = 0x00;
        loadTileRow(0x51B);
        RAM[0x421A] = 0;
        RAM[0x425F] = 0;
        RAM[0x420E] = 1;
        RAM[0x420F] = 0;

        addrLo = RAM[0x421B]&0xFF;
        addrHi = RAM[0x421C]&0xFF;
        addrHi++;
        acc = addrLo;
        if ((acc & 0xFF) > 7) {
            acc = 7;
        } else if ((acc & 0xFF) < 7) {
            acc++;
        }
        addrLo = acc;
        RAM[0x421B] = (byte)addrLo;
        RAM[0x421C] = (byte)addrHi;

        pushCommand(7, 0);

      acc = RAM[0x421E] & 0xFF;
      if (acc == 0) {
         return;
      }
      RAM[0x4177] = 1;
      acc--;
            RAM[0x421E] = (byte)acc;
            if ((acc&0xFF) == 0) {
                return;
      }

      RAM[0x4178] = 1;
      RAM[0x421E] = 0;
   }

   private static void flushSprites() {
      addrHi = 0x42;
      addrLo = 0x2B;
      if ((RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF & 1) == 0) {
         return;
      }

        acc = RAM[0x4224] & 0xFF;
      if (acc == 0) {
            acc = RAM[0x4221] & 0xFF;
         if (acc == 0) {
                acc = RAM[0x4226] & 0xFF;
            if ((acc & 1) == 0) {
               return;
            }
         }
      }

      incPtrLm();
      decMem(addrHi << 8 | addrLo & 0xFF);
      if ((RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF) != 0) {
            return;
      }

        decPtrLm();
        RAM[addrHi << 8 | addrLo & 0xFF] = 0x00;
    }

   private static void randomStep() {
      int seed = RAM[0x401E]&0xFF;
      seed = 5*seed+1;
      RAM[0x401E]=(byte)(seed&0xFF);
      acc = seed&0xFF;
   }

   private static void updateScrollRow() {
      if ((RAM[0x40B0]&0xFF & 1) == 0) {
         return;
      }
      addrLo = RAM[0x40B1]&0xFF;
      addrHi = RAM[0x40B2]&0xFF;
      acc = RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF;
      acc = acc & 0x07;
      if (acc == 0) {
         swapPtrs();
         addrLo = RAM[0x40B3]&0xFF;
         addrHi = RAM[0x40B4]&0xFF;
         acc = RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF;
            if (acc != 0x3F) {
            incPtrLm();
            RAM[0x40B3] = (byte)addrLo;
            RAM[0x40B4] = (byte)addrHi;
            acc = acc -0x30;
            addrLo = RAM[0x40B5]&0xFF;
            addrHi = RAM[0x40B6]&0xFF;
            RAM[addrHi << 8 | addrLo & 0xFF] = (byte)acc;
            addrHi = (addrHi << 8 | addrLo & 0xFF) + 0xFFE0 >> 8 & 0xFF;
             addrLo = (addrHi << 8 | addrLo & 0xFF) + 0xFFE0 & 0xFF;
             RAM[0x40B5] = (byte)addrLo;
             RAM[0x40B6] = (byte)addrHi;
            }
         swapPtrs();
      }
         decMem(addrHi << 8 | addrLo & 0xFF);
      if ((RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF) != 0) {
         return;
      }
      RAM[0x40B0] = 0;
   }

   private static void countCoins() {
      acc = (RAM[0x4000]&0xFF);
      if (acc == 0x03) {
         setFreePlayCredits();
      } else {
         acc = (RAM[0x4010] & 0xFF);
         acc = acc | (RAM[0x4013]&0xFF);
         acc = acc ^ 0xFF;
         acc = acc & (RAM[0x4015]&0xFF);
         acc = acc & (RAM[0x4016]&0xFF);
         acc = acc & 0x03;
         if (acc == 0) {
            return;
         }
         addrHi = 0x40;
         addrLo = 0x04;
         incMem(addrHi << 8 | addrLo & 0xFF);
         if ((acc & 1) == 0) {
            return;
         }
         acc = acc & 0x02;
         if (acc == 0) {
            return;
         }
         incMem(addrHi << 8 | addrLo & 0xFF);
      }
   }

   private static void setFreePlayCredits() {
      RAM[0x4001] = 0x00;
      RAM[0x4002] = 0x09;
   }

   private static void coinsToCredits() {
    addrHi = 0x40;
      addrLo = 0x03;
      acc = RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF;
      if (acc != 0) {
         pulseCoinCounter();
         return;
      } else {
         addrLo = addrLo + 1;
         acc = acc | (RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF);
         if ((acc & 0xFF) == 0x00) return;
         decMem(addrHi << 8 | addrLo & 0xFF);
         addrLo--;
         RAM[addrHi << 8 | addrLo & 0xFF] = 0x0F;
            acc = RAM[0x4000] & 0xFF;
             if (acc == 0x03) {
                return;
             }
            acc--;
            if ((acc&0xFF) == 0x00) {
              addCreditPerTwoCoins();
            } else {

           addrHi = 0x40;
             addrLo = 0x02;
             acc--;
             if ((acc&0xFF) == 0x00) {
              addCredit();
            }
            addCredit();
       }
   }
   }

   private static void addCredit() {
      acc = RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF;
      if (acc < 0x63) {
         incMem(addrHi << 8 | addrLo & 0xFF);
         RAM[0x41C9] = 0x01;
         pushCommand(7, 1);
      } else {
         RAM[addrHi << 8 | addrLo & 0xFF] = 0x63;
      }
   }

   private static void addCreditPerTwoCoins() {
      addrHi = 0x40;
      addrLo = 0x01;
      if ((RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF & 1) != 0) {
            RAM[addrHi << 8 | addrLo & 0xFF] = 0;
            addrLo++;
            addCredit();
      } else {
         RAM[addrHi << 8 | addrLo & 0xFF] = 1;
      }
   }

   private static void pulseCoinCounter() {
      acc = (acc & 0xFF) >> 3 | acc << 5;
      RAM[0x6003] = (byte) acc;
      decMem(addrHi << 8 | addrLo & 0xFF);
   }

   private static void updateFormationAI() {
      acc = RAM[0x425F]&0xFF;
      acc +=9;
      acc = acc & 31;
      if (acc != 0) {
         return;
      }

      if ((RAM[0x4007] & 0xFF & 1) == 0) {
         return;
      }
      if ((RAM[0x4200] & 0xFF & 1) == 0) {
         return;
      }

      rowIndex = 1;
      curRow = spriteRows[rowIndex];
      count = 0;
      swapAltRegs();
      count = 7;
      do {
         swapAltRegs();
         addrHi = curRow[3] & 0xFF;
         addrLo = curRow[4] & 0xFF;
         temp = curRow[0x1A];

         classifyRow();

         swapAltRegs();
         rowIndex++;
         if (rowIndex < 8) {
            curRow = spriteRows[rowIndex];
         }

      } while (--count != 0);
      drawPtr = 0x4260;
      ptrHi = 0x00;
      ptrLo = 5;

      count = 7;
      do {
         swapAltRegs();
         addrHi = RAM[drawPtr + 1] & 0xFF;
         addrLo = RAM[drawPtr + 3] & 0xFF;
         temp = RAM[drawPtr + 4] & 0xFF;
         classifyRow();
         swapAltRegs();
         drawPtr = drawPtr + (ptrHi << 8 | ptrLo & 0xFF);
      } while (--count != 0);

      swapAltRegs();
      acc = RAM[0x4202] & 0xFF;
      temp = acc;

      acc = RAM[0x420E] & 0xFF;
      acc = acc + 0x80;
      acc = acc - temp;
      acc = (byte) acc;  // signed
      acc = acc >> 5 & 0xFF;
      acc = acc + count;
      acc = acc & 0xFF;
      acc = acc >> 1 | (acc & 0x80);
      temp   = acc;
      randomStep();
      count = temp;
      fReg = (acc & 0xFF) + (acc & 0xFF) < 0x100 ? 0 : 1;
      acc = acc +acc;
      acc = acc - acc;
      if ((fReg & 0x01) != 0) {
         acc = acc - 1;
      }
      if ((acc & 0xFF) == 0) {
         acc = acc + 1;
      }
      acc = acc + count;
      acc = acc +1;
      if ((acc & 0x80) != 0) {
         acc = 8;
         RAM[0x423F] = (byte)acc;
         return;
      } else if ((acc&0xFF) >= 2) {
         acc = 4;
         RAM[0x423F] = (byte)acc;
         return;
      } else {
         acc = 0;
         RAM[0x423F] = (byte)acc;
      }
   }

   private static void classifyRow() {
      if ((curRow[0] & 1) == 0) {
         return;
      }
      acc = addrHi;
      fReg = (acc & 0xFF) < 0x80 ? 1 : 0;
      acc = acc - 0x80;
      if ((fReg & 0x01) != 0) {
         return;
      }

      ptrLo = 0x00;
      fReg = (acc & 0xFF) < 0x34 ? 1 : 0;
      acc = acc -0x34;
      if ((fReg & 0x01) == 0) {
         ptrLo++;
            fReg = (acc & 0xFF) < 0x34 ? 1 : 0;
         acc = acc -0x34;
         if ((fReg & 0x01) == 0) {
                    return;
         }
      }
       acc = RAM[0x4202] & 0xFF;
         acc = acc - addrLo;
      acc = acc - 0x40;
      if ((acc & 0xFF) >= 0x80) {
        return;
      }
      acc = acc & 0x60;
      addrLo = acc;
      acc = temp;
      acc = acc & 0x80;
      acc = acc | addrLo;
      acc = (acc & 0xFF) >> 4 | acc << 4;
      acc = acc | ptrLo;
      acc = RAM[0x1A49 + (acc & 0xFF)] & 0xFF;
      acc += count;
      count = acc;
   }

   // Background/text draw engine (string/table driven, tile maps).
   private static void clearBackground() {
      addrHi = 0x50;
      addrLo = 0x00;
      count = 4;

      do {
         acc = 0x10;
         do {
            RAM[addrHi << 8 | addrLo & 0xFF] = (byte)acc;
            addrLo++;
         } while ((addrLo&0xFF) != 0);
         addrHi++;
      } while (--count != 0);
   }

   private static void drawBackground() {
      addrHi = 0x40;
      addrLo = 0xA2;
      count = 0x1E;
      do {
         RAM[addrHi << 8 | addrLo & 0xFF] = 0;
         incPtrLm();
      } while (--count != 0);
        runScript();
    }

   public static final void runScript() { // Command queue interpreter.
      while (true) {
         addrHi = 0x40;
         acc = RAM[0x40A1]&0xFF;
         addrLo = acc;
         acc = RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF;
         if ((acc & 0x80) != 0) {
            drawOpCursor();
            return;
         }
         acc = acc + acc;
         acc = acc & 0x0F;
         temp = acc;

         count= 0;
         // mark the entry as consumed
         RAM[addrHi << 8 | addrLo & 0xFF] = (byte)0xFF;
         addrLo++;

         ptrLo = RAM[addrHi << 8 | addrLo & 0xFF] & 0xFF;
         RAM[addrHi << 8 | addrLo & 0xFF] = (byte)0xFF;
         addrLo++;

            acc = addrLo;
              if ((acc & 0xFF) < 0xC0) {
            acc = 0xC0;
         }
          RAM[0x40A1] = (byte)acc;
          acc = ptrLo;

          int func = (temp & 0xFF) / 2;

            if (func == 0x00) {
               opMove();
          } else if (func == 0x01) {
            opFire();
          } else if (func == 0x02) {
          setExplosionFrame();
          } else if (func == 0x03) {
          opAddScore();
           } else if (func == 0x04) {
          opClear();
          } else if (func == 0x05) {
          opSpecial();
          } else if (func == 0x06) {
          opText();
          } else if (func == 0x07) {
               opEnd();
            }
      }
   }

   private static void opMove() {
      decodeOpArgs();
      opAdjustX();
      opDrawOp();
   }
      private static void opFire() {
         decodeOpArgs();
         if ((fReg & 0x01) != 0) {
            acc = 0x2C;
            drawCode();
            return;
         } else {
            acc = 0x2C;
            drawCellPair();
            return;
         }
      }

   private static void drawOpCursor() {
      acc = (RAM[0x425F] & 0xFF);
      count = acc;
      acc = acc & 0x0F;
      if (acc != 0) {
         addrHi = 0x41;
         addrLo = 0x20;
         acc = acc + addrLo;
         addrLo = acc;
         if ((RAM[0x4238] & 0x01) != 0) {
            return;
         }
         temp = 0x10;
         count = 0x06;
         do {
            int savedPair = getPairHi();
            int savedAddr = (addrHi << 8) | (addrLo & 0xFF);
            acc = addrLo;
            if ((RAM[(addrHi << 8) | (addrLo & 0xFF)] & 0xFF & 1) == 0) {
               opFire();
            } else {
               decodeOpArgs();
               temp = 0x00;
               opAdjustY();
               opDrawOp();
            }
            addrHi = (savedAddr >> 8) & 0xFF;
            addrLo = savedAddr & 0xFF;
            setPairHi(savedPair);
            acc = addrLo;
            acc += temp;
            addrLo = acc;
         } while (--count != 0);
            return;
         }

            acc = RAM[0x4006] & 0xFF;
        if (acc != 0) {
            RAM[0x40AB] = (byte)acc;
        } else {
            acc = RAM[0x40AB] & 0xFF;
            if (acc == 0)
                return;
        }

        acc = RAM[0x400D] & 0xFF;
        selectTile();

        ptrHi = 0xFF;
        ptrLo = 0xE0;
        if ((count & 0x10) != 0) {
            RAM[(addrHi << 8) | (addrLo & 0xFF)] = 0x10;
          addrHi = ((addrHi << 8) | (addrLo & 0xFF)) + (ptrHi << 8 | ptrLo & 0xFF) >> 8 & 0xFF;
          addrLo = (((addrHi << 8) | (addrLo & 0xFF)) + (ptrHi << 8 | ptrLo & 0xFF)) & 0xFF;
            RAM[(addrHi << 8) | (addrLo & 0xFF)] = 0x10;
          addrHi = ((addrHi << 8) | (addrLo & 0xFF)) + (ptrHi << 8 | ptrLo & 0xFF) >> 8 & 0xFF;
          addrLo = (((addrHi << 8) | (addrLo & 0xFF)) + (ptrHi << 8 | ptrLo & 0xFF)) & 0xFF;
            RAM[(addrHi << 8) | (addrLo & 0xFF)] = 0x10;

            acc = RAM[0x400E] & 0xFF;
            if (acc == 0) {
                return;
          }
          acc = RAM[0x400D] & 0xFF;
          acc = acc ^ 1;
          selectTile();
        }

        acc = acc + 1;
          RAM[(addrHi << 8) | (addrLo & 0xFF)] = (byte)acc;
        addrHi = ((addrHi << 8) | (addrLo & 0xFF)) + (ptrHi << 8 | ptrLo & 0xFF) >> 8 & 0xFF;
        addrLo = (((addrHi << 8) | (addrLo & 0xFF)) + (ptrHi << 8 | ptrLo & 0xFF)) & 0xFF;
        RAM[(addrHi << 8) | (addrLo & 0xFF)] = 0x25;
        addrHi = ((addrHi << 8) | (addrLo & 0xFF)) + (ptrHi << 8 | ptrLo & 0xFF) >> 8 & 0xFF;
        addrLo = (((addrHi << 8) | (addrLo & 0xFF)) + (ptrHi << 8 | ptrLo & 0xFF)) & 0xFF;
        RAM[(addrHi << 8) | (addrLo & 0xFF)] = 0x20;

        if ((count & 0x10) != 0) {
         return;
      }

            acc = RAM[0x4006] & 0xFF;
        if (acc != 0) {
            return;
      }
            RAM[0x40AB] = (byte)acc;
   }

   private static void decodeOpArgs() {
      count = acc;
      int base = (acc & 0x0F) << 6;
      int index = (acc >> 4) & 0x07;
      fReg = ((index & 1) != 0) ? 1 : 0;
      int addr = base + SCALE_TABLE[index] + 0x5000;
      addrHi = (addr >> 8) & 0xFF;
      addrLo = addr & 0xFF;
      acc = index >> 1;
   }
private static void opAdjustX() {
   int savedPair = getPairFg();
   acc = count;
   if ((acc & 0xFF) >= 0x70) {
      count = 0x80;
      setPairFg(savedPair);
      return;
   }
   acc = acc & 0x0F;
   count = acc;
   acc = RAM[0x425F] & 0xFF;
   acc = acc & 0x0F;
   temp = 0;
   if ((acc & 0xFF) < (count & 0xFF)) {
      temp--;
   }
   setPairFg(savedPair);
   opAdjustY();
}

   private static void opAdjustY() {
      int savedPair = getPairFg();
      acc = count;
      if ((acc & 0xFF) >= 0x70) {
         count = 0x80;
         setPairFg(savedPair);
         return;
      }
      acc = RAM[0x425F] & 0xFF;
      acc = (acc >> 4) | (acc << 4); // swap nibbles
      acc = acc + count + temp;
      acc = acc & 0x03;
      count = acc;
      setPairFg(savedPair);
   }
   private static void opDrawOp() {
      swapPtrs();
      if ((fReg & 0x01) == 0) {
         acc = count;
          addrHi = (0x2157 + acc) >> 8 & 0xFF;
         addrLo = (0x2157 + acc) & 0xFF;
         acc = RAM[0x2157 + acc] & 0xFF;
         swapPtrs();
         drawCellPair();
         return;
      }
      acc = count;
      if ((acc & 0x80) != 0) {
            acc = 0xA4;
         } else{
             addrHi = (0x215B + acc) >> 8 & 0xFF;
            addrLo = (0x215B + acc) & 0xFF;
             acc = RAM[0x215B + acc] & 0xFF;
         }
             swapPtrs();
             drawCode();
   }

   private  static void selectTile() {
      addrHi = 0x53;
      addrLo = 0x40;
      if ((acc & 0xFF) == 0) return;
      addrHi = 0x50;
      addrLo = 0xE0;
   }
   private  static void setExplosionFrame() {
      explosionFrame = acc;
   }

   private static void opAddScore() { // Add to a score (BCD).
      temp = acc;
      if ((RAM[0x4007] & 0xFF & 1) != 0) {
         return;
      }
      pointAtScore();
      acc = temp *3;
      temp = acc;
      count = 0;
      addrHi = (0x22C9 + getPairHi()) >> 8 & 0xFF;
      addrLo = (0x22C9 + getPairHi()) & 0xFF;
      fReg = fReg & ~1;
          count = 3;
      do {
         acc = RAM[(ptrHi << 8) | (ptrLo & 0xFF)] & 0xFF;
         adcA(RAM[(addrHi << 8) | (addrLo & 0xFF)] & 0xFF);
          adjustBcd();
         RAM[(ptrHi << 8) | (ptrLo & 0xFF)] = (byte)acc;
          incPtrJk();
         incPtrLm();
      } while (--count != 0);
          decPtrJk();

      int savedPtr = (ptrHi << 8) | (ptrLo & 0xFF);
      decPtrJk();

      acc = RAM[(ptrHi << 8) | (ptrLo & 0xFF)] & 0xFF;
      addrHi = 0x40;
      addrLo = 0xAC;
          if ((acc & 0xFF) >= (RAM[(addrHi << 8) | (addrLo & 0xFF)] & 0xFF)) {
         drawHudSlot();
             }
          incPtrJk();

      acc = RAM[0x400D] & 0xFF;
      selectBank();

          ptrHi = (savedPtr >> 8) & 0xFF;
          ptrLo = savedPtr & 0xFF;

      addrHi = 0x40;
      addrLo = 0xAA;
          count = 3;
      do {
         acc = RAM[(ptrHi << 8) | (ptrLo & 0xFF)] & 0xFF;
             if (acc < (RAM[(addrHi << 8) | (addrLo & 0xFF)] & 0xFF)) {
                       return;
                   }
             if (acc != (RAM[(addrHi << 8) | (addrLo & 0xFF)] & 0xFF)) {
                   break;
             }
          decPtrJk();
         decPtrLm();
      } while (--count != 0);

          if (count == 0) {
         return;
      }

          pointAtScore();
      addrHi = 0x40;
      addrLo = 0xA8;
      count = 3;
       do {
           acc = RAM[(ptrHi << 8) | (ptrLo & 0xFF)] & 0xFF;
           RAM[(addrHi << 8) | (addrLo & 0xFF)] = (byte)acc;
           incPtrJk();
          incPtrLm();
      } while (--count != 0);

      decPtrJk();

           drawSymbolFinal();

      }
   private  static void pointAtScore() {
         ptrHi = 0x40;
           ptrLo = 0xA2;
   }
   private  static void drawSymbolFinal() {
            drawPtr = 0x5241;
           drawDigits();
   }

   private static void opClear() {
      if ((acc&0xFF) >= 3) {
           opRepeatClear();
       return;
   }

      int savedPair = getPairFg();
      addrHi = 0x40;
      addrLo = 0xA2;
      ptrHi = 0x40;
      ptrLo = 0xAD;

          if ((acc&0xFF) != 0) {
             addrHi = 0x40;
         addrLo = 0xA5;
             ptrHi = 0x40;
         ptrLo = 0xAE;

         acc--;
             if  ((acc&0xFF) != 0) {
               addrHi = 0x40;
              addrLo = 0xA8;
            ptrLo = addrLo;
              ptrHi = addrHi;
      }
      }

      RAM[(addrHi << 8) | (addrLo & 0xFF)] = 0;
      incPtrLm();
      RAM[(addrHi << 8) | (addrLo & 0xFF)] = 0;
      incPtrLm();
      RAM[(addrHi << 8) | (addrLo & 0xFF)] = 0;

          swapPtrs();
      RAM[(addrHi << 8) | (addrLo & 0xFF)] = 0;

          setPairFg(savedPair);
          opSpecial();
     }

   private static void opRepeatClear() {
      do {
      acc--;
         int savedPair = getPairFg();
      opClear();
         setPairFg(savedPair);
      } while ((acc&0xFF) != 0);
   }

   private static void opSpecial() {
      if ((acc&0xFF) >= 3) {
         opRepeatSpecial();
         return;
      }
      ptrHi = 0x40;
          ptrLo = 0xA4;
          if ((acc&0xFF) == 0) {
         selectBank();
          return;
      }
          acc--;
          if  ((acc&0xFF) != 0) {
              opSpecialB();
         return;
      }
      acc = RAM[0x400E] & 0xFF;
          if (acc == 0) return;
          ptrHi = 0x40;
          ptrLo = 0xA7;
          selectBank();
   }

   private static void opSpecialB() {
       ptrHi = 0x40;
           ptrLo = 0xAA;
           drawSymbolFinal();
   }

   private static void opRepeatSpecial() {
      do {
         acc--;
         int savedPair = getPairFg();
         opSpecial();
         setPairFg(savedPair);
      } while ((acc&0xFF) != 0);
   }

   private  static void selectBank() {
       drawPtr = 0x5381;
           if  ((acc&0xFF) != 0) {
         drawPtr = 0x5121;
          }

   drawDigits();
   }

   // Digit drawing helpers
   private static void drawDigits() {
      addrHi = 0xFF;
       addrLo = 0xE0;
       swapPtrs();

       count = 3;
       temp = 4;
       do {
           acc = RAM[(addrHi << 8) | (addrLo & 0xFF)] & 0xFF;
           acc = (acc >> 4) | (acc << 4);
          writeDigitRow();
           acc = RAM[(addrHi << 8) | (addrLo & 0xFF)] & 0xFF;
           writeDigitRow();
          decPtrLm();
       } while (--count != 0);
    }
   private static void writeDigitRow() {
     // leading zeros are drawn blank
     acc = acc & 0x0F;
       if (acc != 0) {
          temp = 0;
      } else {
          acc = temp;
          if ((acc&0xFF) != 0) {
              acc = 0x80;
              temp--;
          }
      }
    acc = acc + 0x90;
       RAM[drawPtr & 0xFFFF] = (byte)acc;
    drawPtr = drawPtr + ((ptrHi << 8) | (ptrLo & 0xFF));
  }

   private  static void drawHudSlot() {
      acc = RAM[0x400D] & 0xFF;
      addrHi = 0x40;
       addrLo = 0xAD;
       acc = acc + addrLo;
       addrLo = acc;
          if ((RAM[(addrHi << 8) | (addrLo & 0xFF)] & 0xFF & 1) != 0) {
         return;
      }
          RAM[(addrHi << 8) | (addrLo & 0xFF)] = 1;
          RAM[0x41C7] = 1;

      addrHi = 0x42;
       addrLo = 0x1D;
       incMem((addrHi << 8) | (addrLo & 0xFF));
       count = RAM[(addrHi << 8) | (addrLo & 0xFF)] & 0xFF;

      drawHudRow();
   }

   private static void drawHudRow() {
       addrHi = 0x53;
       addrLo = 0x9E;
       temp = 5;
       acc = RAM[0x4200] & 0xFF;
       if (acc == 0) {
          drawHudTail();
          return;
      }

      count--;
       if  ((count&0xFF) == 0) {
         drawHudEnd();
          return;
      }
          drawHudTail();

   }

   private static void drawHudTail() {
       do {
           acc = 0x66;
           drawCodeRow();
           temp--;
           count--;
       } while  ((count&0xFF) != 0);
           drawHudEnd();
   }

   private static void drawHudEnd() {

       for (;;) {
          temp--;
          if ((temp & 0x80) != 0) return;

           acc = 0x2E;
          drawCodeRow();
      }
   }

   private  static void opText() { // Draw a text string.
      addrHi = 0x23;
       addrLo = 0x55;
       fReg = (acc & 0x80) != 0 ? 1 : 0;
       acc = acc +acc;

       fReg |= ((acc&0x80) != 0) ? 0x80 : 0;
       int savedPair = getPairFg();

       acc &= 0x3F;
      ptrLo = acc;
       ptrHi = 0;
       addrHi = ((addrHi << 8) | (addrLo & 0xFF)) + (ptrHi << 8 | ptrLo & 0xFF) >> 8 & 0xFF;
       addrLo = (((addrHi << 8) | (addrLo & 0xFF)) + (ptrHi << 8 | ptrLo & 0xFF)) & 0xFF;

       ptrLo = RAM[(addrHi << 8) | (addrLo & 0xFF)] & 0xFF;
       incPtrLm();
       ptrHi = RAM[(addrHi << 8) | (addrLo & 0xFF)] & 0xFF;
          swapPtrs();
       ptrLo = RAM[(addrHi << 8) | (addrLo & 0xFF)] & 0xFF;
       incPtrLm();
          ptrHi = RAM[(addrHi << 8) | (addrLo & 0xFF)] & 0xFF;
       incPtrLm();

          swapPtrs();

          setPairHi(0xFFE0);

      setPairFg(savedPair);

          if ((fReg & 0x01) != 0) {
         textLoop();
          return;
      }

          if ((fReg & 0x80) != 0) {
      textVertical();
              return;
      }

          for (;;) {
              acc = RAM[(ptrHi << 8) | (ptrLo & 0xFF)] & 0xFF;
              acc = acc - '0';
              if ((acc&0xFF) == 0x0F) return;
              RAM[(addrHi << 8) | (addrLo & 0xFF)] = (byte)acc;
              incPtrJk();
          addrHi = ((addrHi << 8) | (addrLo & 0xFF)) + getPairHi() >> 8 & 0xFF;
            addrLo = (((addrHi << 8) | (addrLo & 0xFF)) + getPairHi()) & 0xFF;
       }
   }
   private static void textLoop() {for (;;) {
       acc = RAM[(ptrHi << 8) | (ptrLo & 0xFF)] & 0xFF;

          if (acc == 0x3F) return;
      RAM[(addrHi << 8) | (addrLo & 0xFF)] = 0x40;
       incPtrJk();
          addrHi = ((addrHi << 8) | (addrLo & 0xFF)) + getPairHi() >> 8 & 0xFF;
       addrLo = (((addrHi << 8) | (addrLo & 0xFF)) + getPairHi()) & 0xFF;
   }}

   private static void textVertical() {
      RAM[0x40B5] = (byte)addrLo;
          RAM[0x40B6] = (byte)addrHi;

          swapPtrs();
          RAM[0x40B3] = (byte)addrLo;
          RAM[0x40B4] = (byte)addrHi;

      acc = ptrLo;
       acc = acc &0x1F;
       count = acc;
       acc = acc +acc;
       acc = acc +0x20;
      addrLo = acc;
          addrHi = 0x40;
          RAM[0x40B1] = (byte)addrLo;
          RAM[0x40B2] = (byte)addrHi;

       int savedAddr = (addrHi << 8) | (addrLo & 0xFF);

        ptrLo = ptrLo &0xFF;
        ptrLo = ptrLo >> 2;
       acc = ptrHi;
      acc = acc & 0x03;
       acc = acc << 6;
       acc = acc | ptrLo;
       acc = acc & 0xF8;
      temp = acc;
      addrHi = 0x50;
       addrLo = 0x00;

       acc = count;
       acc = acc + addrLo;
       addrLo = acc;

       ptrHi = 0;
       ptrLo = 0x20;
       count = ptrLo;
       do {
          RAM[(addrHi << 8) | (addrLo & 0xFF)] = 0x10;
          addrHi = ((addrHi << 8) | (addrLo & 0xFF)) + (ptrHi << 8 | ptrLo & 0xFF) >> 8 & 0xFF;
          addrLo = (((addrHi << 8) | (addrLo & 0xFF)) + (ptrHi << 8 | ptrLo & 0xFF)) & 0xFF;
          count--;
       } while  ((count&0xFF) != 0);

          addrHi = (savedAddr >> 8) & 0xFF;
          addrLo = savedAddr & 0xFF;
       RAM[(addrHi << 8) | (addrLo & 0xFF)] = (byte)temp;
       RAM[0x40B0] = 0x01;
}
   private static void opEnd() {
       if ((acc&0xFF) == 0x00) {
      opBlank(); return;
   }
      acc--;
          if  ((acc&0xFF) == 0) return;
      acc--;
          if ((acc&0xFF) == 0) {
              opTileFill();
      return;
   }
      acc = RAM[0x421D] & 0xFF;
          count = acc;

          if ((RAM[0x4007] & 0xFF & 0x1) != 0) return;
      drawHudRow();
              }
   private static void opTileFill() {
        acc = RAM[0x40AC] & 0xFF;
          if (acc == 0xFF) return;
          acc = 0x06;
          opText();
        acc = RAM[0x40AC] & 0xFF;
        acc = acc & 0x0F;
          RAM[0x5118] = (byte)acc;
        acc = RAM[0x40AC] & 0xFF;
        acc = acc & 0xF0;
          acc = acc >> 4;
          RAM[0x5138] = (byte)acc;
           }
   private static void opBlank() {
          if ((RAM[0x4007] & 0xFF & 1) != 0) return;
            acc = RAM[0x4220] & 0xFF;
          if (acc !=0) {
            RAM[0x41D0] = 1;
         }
            acc = RAM[0x421C] & 0xFF;
            acc++;
          if ((acc&0xFF) > 0x30) {
         acc = 0x30;
          }
      toBcd();

       int savedPair = getPairFg();
      addrHi = 0x50;
       addrLo = 0x7E;
       acc = acc & 0xF0;
          if (acc != 0) {
         acc = acc >> 4;

          count = acc;
          temp = 0x10;
          do {
             acc = 0x68;
             drawCode();
             temp--;
             temp--;
              count--;
          } while  ((count&0xFF) != 0);

      }
          setPairFg(savedPair);

       acc = acc & 0x0F;
          count = acc;
       ptrHi = 0;
          ptrLo = 0x1F;
          if ((acc&0xFF) != 0) {
         do {
            acc = 0x6C;
            drawPair();
            temp--;
            count--;
         } while  ((count&0xFF) != 0);
          }

    do {
          temp--;
          if ((temp & 0x80) != 0) return;
       drawCodeLine();
      } while (true);

   }

   private static void toBcd() { // Convert binary to BCD.
      count = acc;
       acc = acc & 0x0F;
       addA(0);
       adjustBcd();
       temp = acc;
       acc = count;
       acc = acc & 0xF0;

          if (acc != 0) {
         acc = acc >> 4;
         count = acc;
       acc = 0;
         do {
             addA(22);
             adjustBcd();
             count--;
         } while  ((count&0xFF) != 0);

      }
          addA(temp);
          adjustBcd();
    }

   private static void drawCode() {
      int savedAddr = (ptrHi << 8) | (ptrLo & 0xFF);
       ptrHi = 0;
       ptrLo = 0x1F;
       drawPair();drawPair();
          ptrHi = (savedAddr >> 8) & 0xFF;
          ptrLo = savedAddr & 0xFF;
    }

   private static void drawCodeRow() {

      int savedAddr = (ptrHi << 8) | (ptrLo & 0xFF);
       ptrHi = 0xFF;
          ptrLo = 0xDF;
       drawPair();
        acc += 0xFC;
       drawPair();
          ptrHi = (savedAddr >> 8) & 0xFF;
          ptrLo = savedAddr & 0xFF;

    }

   private static void drawCodeLine() {
       acc = 0x2C;
         drawPair();
    }

   private static void drawPair() {

       int addr = (addrHi << 8) | (addrLo & 0xFF);
       RAM[addr++] = (byte)acc++;
       RAM[addr] = (byte)acc++;
       addrHi = (addr + (ptrHi << 8 | ptrLo & 0xFF)) >> 8 & 0xFF;
       addrLo = (addr + (ptrHi << 8 | ptrLo & 0xFF)) & 0xFF;
    }

   private static void drawCellPair() {
       RAM[(addrHi << 8) | (addrLo & 0xFF)] = (byte)acc;
       acc = acc + 2;
       addrHi = (((addrHi << 8) | (addrLo & 0xFF)) + 32) >> 8 & 0xFF;
       addrLo = ((((addrHi << 8) | (addrLo & 0xFF)) + 32)) & 0xFF;
       RAM[(addrHi << 8) | (addrLo & 0xFF)] = (byte)acc;
    }


}
