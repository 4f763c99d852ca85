The trap is in the chamber below the floor.
#4 Key 5: digging down.
Select a squirrel and press 5: it digs down through the earth at once, and the others fall through the hole.
