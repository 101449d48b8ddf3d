Placeholder for MS-DOS's COMMAND.COM (a stand-in: the real file is not part of this project).
