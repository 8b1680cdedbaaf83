package com.novell.xsl.number;
