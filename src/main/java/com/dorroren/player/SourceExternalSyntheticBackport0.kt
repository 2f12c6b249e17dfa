package com.dorroren.player
