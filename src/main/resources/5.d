A wall of earth reaches up to the sky.
#5 Key 6: digging through.
Select a squirrel and press 6: at the wall it digs a tunnel through the earth, and the others follow it.
Rock cannot be dug.
